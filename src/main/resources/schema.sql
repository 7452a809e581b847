-- The module's own tables: the columns its SQL and the entities kept in them (formconfig.json "table") use.
create table t_bas_uitheme (fid bigint primary key, fnumber varchar(50), fname varchar(255), fcolor varchar(100), fversion varchar(20),
  fenable varchar(10), fisdefault boolean, fispreset boolean, fcontent clob, fdefaultvalue clob);
create table t_bas_wxqyh (fid bigint primary key, fnumber varchar(50), fname varchar(255), fcorpid varchar(100), fcorpsecret varchar(255),
  fagentid varchar(50), fagentname varchar(255), fenable varchar(10), fisscan char(1), fconnstatus varchar(10), ftrustedip varchar(255),
  fiptime timestamp, fcurrenthost varchar(255), fwebform varchar(50), fmobileform varchar(50), fcreatetime timestamp);
create table t_bas_portal_current_menu (fid bigint primary key, fuserid bigint, fappid varchar(50), fmenuid varchar(50), fmodifytime timestamp);
create table t_bas_mainpagelayout (fid bigint primary key, fuserid bigint, ftype varchar(10), fbizappid varchar(36), flayout clob,
  fnumber varchar(50), fenable varchar(10), fcustomable boolean, fismultiorg varchar(10), fispreset boolean, fcreatorid bigint,
  fcreatetime timestamp, fmodifierid bigint, fmodifytime timestamp, fdisablerid bigint, fdisabletime timestamp, fschemetype varchar(10),
  fformnum varchar(50));
create table t_bas_mainpagelayout_l (fpkid varchar(36) primary key, fid bigint, flocaleid varchar(10), fname varchar(255));
create table t_bas_cardconfig (fid bigint primary key, fuserid bigint, ftype varchar(50), fconfig clob, fmainpageid bigint, fcardid varchar(50));
create table t_bas_cardconfig_l (fpkid varchar(36) primary key, fid bigint, flocaleid varchar(10), fcardtitle varchar(255), fcustomname varchar(255));
create table t_bas_new_build_flag (fid varchar(36), fflag varchar(50));
create table t_bas_proverbs (fid bigint primary key, fnumber varchar(50), fgroupid bigint, fenable char(1));
create table t_bas_proverbs_l (fpkid varchar(36), fid bigint, flocaleid varchar(10), fdescription varchar(255));
create table t_bas_shortcuts (fid bigint primary key, ftype varchar(50), fopinstructions varchar(255), fissystem char(1), foperationnum varchar(100),
  fshortcut varchar(100), fdefaultshortcut varchar(100), fkeycode varchar(100), fdefaultkeycode varchar(100), fmodifier bigint,
  fcreatedate timestamp, fmodifydate timestamp, foperationtype varchar(100));
create table t_bas_shortcuts_l (fpkid varchar(36), fid bigint, flocaleid varchar(10), fmulilang_type varchar(50), fmulilang_des varchar(255));
create table t_bas_default_params (fid bigint primary key, fparam_key varchar(100), fparam_value clob, fparam_type varchar(50));
create table t_bas_industry_version (fid varchar(36), fproductnumber varchar(64), fversion varchar(32), fupgradetime timestamp, fisv varchar(50));
create table t_bas_session_history (fid bigint primary key, fuserid bigint, fclient varchar(20), flogintime timestamp, flogouttime timestamp,
  fsessionid varchar(100), fdatetime bigint, fiscalculation char(1));
create table t_bas_daily_onlinenumber (fid bigint primary key, ftime varchar(20), fclient varchar(20), fminute varchar(10), fonlineusernum bigint,
  fmodifytime timestamp);
create table t_bas_daily_onlinemax (fid bigint primary key, ftime varchar(20), fclient varchar(20), fminute varchar(10), fonlineusernum bigint);
create table t_bas_daily_logintime (fid bigint primary key, fuserid bigint, fdatetime varchar(20), fonlinetime decimal(10, 2), fislogout char(1),
  fcalculationstart bigint, fcalculationend bigint, fcompensatetime bigint);
create table t_bas_datacollect (faccountid varchar(36), fprojectid bigint, feventname varchar(50));
