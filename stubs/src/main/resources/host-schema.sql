-- Stand-in for the host platform: the host's tables that the module's SQL and the host entities kept in them use.
create table t_sec_user (fid bigint primary key, fnumber varchar(50), fname varchar(255), fusername varchar(100), fphone varchar(50),
  femail varchar(100), fusertype varchar(10), fenable char(1), fpicturefield varchar(255), fcountry bigint, fentryentity clob,
  fpswstrategy bigint);
create table t_sec_user_u (fid bigint primary key, fpassword varchar(255), ferrcount bigint, fpswhisstr clob, fpsweffectivedate timestamp,
  fislocked char(1));
create table t_perm_admin (fid bigint primary key, fuserid bigint, fadmintype varchar(10), ftype varchar(10));
create table t_perm_useradmintag (fid bigint primary key, fuserid bigint, fadmintag varchar(10), ftransferor bigint, ftransfertime timestamp);
create table t_perm_adminscheme (fid bigint primary key, fnumber varchar(50), fname varchar(255), fenable char(1), fisallowbizoperate char(1));
create table t_perm_admingroup (fid bigint primary key, fnumber varchar(50), fname varchar(255), fadminscheme bigint, fadmintype varchar(10),
  flevel bigint);
create table t_perm_useradmingroup (fid bigint primary key, fuserid bigint, fadmingroupid bigint);
create table t_bas_filterscheme (fschemeid varchar(50) primary key, fformid varchar(50), fuserid bigint, fisfixed char(1), ffilter varchar(1000));
create table t_bas_sharefilterscheme (fid bigint primary key, fschemeid varchar(50));
create table t_bas_schemeshareusers (fid bigint, fbasedataid bigint);
create table t_bas_sysparameter (fid varchar(36), fsubsystem varchar(50), fdata clob);
create table t_bos_ec_seal (fid bigint, fsealtypeid bigint, fsignatureid varchar(36), fisdefault char(1), fremark varchar(255),
  fsubjecttype char(1), fsubjectid bigint, fcompanyseal varchar(255), fmodifierid bigint, fcreatetime timestamp, fmodifytime timestamp,
  fcreatorid bigint);
create table t_ec_contractsubject (fid bigint, fcompanyseal varchar(255), fsignatureid varchar(36));
create table t_ec_companyauth (fid bigint, fcompanyseal varchar(255), fsignatureid varchar(36));
create table t_meta_pkproductversion (fid varchar(36), fisv varchar(50), fproductnumber varchar(64), fproductname varchar(255),
  fupgradetime timestamp, fversion varchar(32));
create table t_meta_packageappversion (fid varchar(36), fappid varchar(50), fupgradetime timestamp, fdbversion varchar(32));
create table kd_version (fappid varchar(50), fversion varchar(32));
