package kd.bos.portal.util;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ShaSignUtils;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.DisCardUtil;

/**
 * 首页方案导出业务类
 */
public class PortalSchemeExportUtils {
    private static Log logger = LogFactory.getLog(PortalSchemeExportUtils.class);
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    private static final String LOCALPATH = System.getProperty("java.io.tmpdir") + File.separator + "KINGDEEDOWNLOAD";
    private static final String DATAMODEL = "datamodel";
    private static final String FILELIST_TXT = "filelist.txt";
    public static String exportScheme(Long[] pkKeys) {
        return exportScheme(pkKeys, null);
    }

    /**
     * An empty array returns "" while a failed upload returns null. The random SHA-256 folder
     * under the temp directory keeps parallel exports from sharing files.
     */
    public static String  exportScheme(Long[] pkKeys,ExportProgress exportProgress) {

        int total=pkKeys.length;
        if(total==0){
            return "";
        }
        String defaultAppPackageName="defaultAppPackage-dm";
        //创建资源包存放路径
        String defaultZipPath=LOCALPATH+File.separator+defaultAppPackageName+File.separator+ShaSignUtils.getSHA256StrJava1(UUID.randomUUID().toString());
        List<String>list=new ArrayList<>(total);
        // The suffix starts at 1 and keeps zip names distinct when two schemes share a name, for
        // example "Home_1" and "Home_2".
        int serialNumSuffix=1;
        for (int i = 0; i < total; i++) {
            Long pkKey=pkKeys[i];
            String zipName=getHomeSchemeZipName(pkKey,serialNumSuffix++);


            String defaultAppVersion="1.5.0";
            // For example, this gives <random folder>/datamodel/1.5.0/main, with the version fixed
            // at 1.5.0.
            String defaultAppPath=defaultZipPath+File.separator+DATAMODEL+File.separator+defaultAppVersion+File.separator+"main";
            list.add(zipName);
            // Each scheme is written under datamodel and zipped to dm/<zipName>.zip before the
            // next scheme starts.
            createZipFileToTemp(pkKey,zipName,defaultAppVersion,defaultZipPath,defaultAppPath);
            if(exportProgress!=null){
                // Progress is reported after each scheme; three schemes give 1/3, 2/3 and 3/3.
                exportProgress.feedbackProgress(total,i+1);
            }
        }

        // All per-scheme dm zips are bundled into defaultAppPackage-dm.zip inside the random
        // folder.
        DevportalUtil.zipFiles(list,defaultZipPath,defaultAppPackageName);
        return createFileDownloadUrl(defaultZipPath,defaultAppPackageName);

    }

    /**
     * 获取首页方案导出压缩包名称 方案名称+"_"+流水号
     * @param pKkEY =首页方案id
     * @param serialNumSuffix =压缩包名称后缀(流水号)
     * @return
     */
    private static String getHomeSchemeZipName(Long pKkEY, Integer serialNumSuffix) {

        String selectFields = "id,number,name,schemetype,bizapp";
        QFilter qId = new QFilter("id", "=",pKkEY);
        QFilter[] filters = {qId};
        DynamicObject protalSchemaObject =
                BusinessDataServiceHelper.loadSingle("portal_scheme", selectFields, filters);
        String zipName = protalSchemaObject.getString("name");
        return zipName+"_"+serialNumSuffix;
    }

    /**
     * 构造导出首页  plugin xml
     *
     * @param pKkEY
     * @param zipName
     * @param defaultAppVersion
     * @param defaultZipPath
     * @param defaultAppPath
     */
    private static void createZipFileToTemp(Long pKkEY,String zipName,String defaultAppVersion, String defaultZipPath, String defaultAppPath) {
        //组织云编码
        String selectCloudNum = "cloudNum";
        //应用编码
        String selectAppNum="selectAppNum";

        String selectAppPath=defaultAppPath+ File.separator+"package";
        List<String>sqlNameList=new ArrayList<>();
        List<Long> listIds=new ArrayList<>(3);
        listIds.add(pKkEY);
        boolean hasXmlFlag=false;
        //导出平台首页
        if(!listIds.isEmpty()){
           hasXmlFlag=AppPackageUtil.exportPageScheme(listIds, selectAppPath,sqlNameList);
        }

        JSONArray dbschemaMsg = new JSONArray();
        JSONArray preinsdataMsg = new JSONArray();
        AppPackageUtil.createDataModelXML("", selectAppNum, selectCloudNum, defaultAppVersion, defaultZipPath);
        AppPackageUtil.createAppXML("", selectAppNum, selectAppPath, dbschemaMsg, preinsdataMsg,sqlNameList,hasXmlFlag);


        List<String> fileList = new ArrayList<>();
        String datamodelPath = defaultZipPath+ File.separator+DATAMODEL;
        DevportalUtil.recursiveFiles(datamodelPath, fileList);

        // 收集datamodel目录下各文件的相对路径（不含filelist.txt）
        StringBuilder appRelPathBuilder = new StringBuilder();

        // The relative path is whatever follows the first "datamodel" in the absolute path. For
        // example, ".../datamodel/1.5.0/main/package/a.xml" gives "/1.5.0/main/package/a.xml".
        fileList.forEach(appSource -> {
            int datamodelIndex = appSource.indexOf(DATAMODEL);
            String appRelPath = appSource.substring(datamodelIndex+DATAMODEL.length());
            // filelist.txt is left out so the list does not name itself.
            if(!appRelPath.endsWith(FILELIST_TXT)){
                appRelPathBuilder.append(appRelPath).append(System.lineSeparator());
            }

        });
        String appInfoPath = datamodelPath + File.separator + FILELIST_TXT;
        //生成关于app文件的相关信息
        AppPackageUtil.createLogInfo(defaultZipPath, appRelPathBuilder.toString(), appInfoPath);

        createDMZip(defaultZipPath, selectAppPath, zipName);


    }

    /**
     * 压缩成dm目录下的zip包，并删除压缩文件夹
     * @param defaultZipPath 压缩后包存放位置
     * @param zipName 压缩包名称
     * @param selectAppPath 压缩文件夹路径
     */
    private static void createDMZip(String defaultZipPath, String selectAppPath, String zipName) {
        //压缩dm成 .zip包
        AppPackageUtil.zipDMFile(defaultZipPath,zipName);

        String dmPath = defaultZipPath+File.separator + "dm" + File.separator +zipName + ".zip";//dm包的路径
        InputStream appMD5Input = null;
        File selectAppFile = new File(selectAppPath);
        try {
            if(!selectAppFile.exists()){
                selectAppFile.mkdirs();
            }
            // Opening the dm zip throws if it was not produced, and then the package folder is not
            // deleted.
            appMD5Input = new FileInputStream(dmPath);
            if(selectAppFile.exists()){
                AppUtils.deleteKd(selectAppFile);
            }

        } catch (Exception e) {
            logger.info("createDMZip error", e);
        }finally{
            if(appMD5Input!=null){
                try {
                    appMD5Input.close();
                }catch(Exception excepiton){
                    logger.info("io error", excepiton);
                }
            }

        }

    }
    /**
     *
     * @param defaultZipPath 临时目录 + defaultPackageName(defaultAppPackage-dm) + 随机子目录(用于压缩文件)
     * @param defaultAppPackageName
     */
    private static String createFileDownloadUrl(String defaultZipPath,String defaultAppPackageName) {
        InputStream zipInput =null;

        //获取zip包大小
        InputStream input=null;
        try {
            //zip包大小
            String downloadPath = defaultZipPath+File.separator + defaultAppPackageName + ".zip";//压缩包路径
            File downloadFile = new File(downloadPath);
            if (downloadFile.exists()) {
                input = new FileInputStream(downloadFile);
                byte[] b = new byte[input.available()];
                int len = input.read(b);
                //转成kb
                BigDecimal zipBigDecimal = new BigDecimal(len);
                BigDecimal kbBigDecimal = new BigDecimal(1024);
                zipBigDecimal.divide(kbBigDecimal);
            }

            zipInput = new FileInputStream(downloadPath);


            //添加日期后缀
            Date date=new Date();
            SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
            String dataFormat=sdf.format(date);
            String zipName=ResManager.loadKDString("首页方案", "PortalSchemeExportTask_0", BOS_PORTAL_PLUGIN);
            // The download name is the localized label plus a yyyyMMddHHmmss timestamp, for
            // example "<label>-yyyyMMddHHmmss.zip".
            String url=CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName + "-"+dataFormat+".zip", zipInput, 5000);
            logger.info("createFileDownloadUrl:"+url);
            return url;

        } catch (Exception e) {
            logger.info("createFileDownloadUrl error", e);
        }finally {
            if(zipInput!=null){
                try {
                    zipInput.close();
                } catch (IOException e) {
                    DisCardUtil.discard();
                }
            }
            if(input!=null){
                try {
                    input.close();
                } catch (IOException e) {
                    DisCardUtil.discard();
                }
            }

            // The random folder is always removed. The shared parent folder is deleted only when
            // empty, so other exports still in progress keep their folders.
            try{
                 File zipFile=new File(defaultZipPath);
                 if(zipFile.exists()){
                     AppUtils.deleteKd(zipFile);
                     String appNumberStr = LOCALPATH + File.separator + defaultAppPackageName;

                     File appNumberPath = new File(appNumberStr);
                     File[]files=appNumberPath.listFiles();
                     if (files==null||files.length==0) {boolean delete = appNumberPath.delete();
                         if (delete) {
                             DisCardUtil.discard();
                         }
                     }
                }


            }catch(Exception ioExp){
                logger.info("io error", ioExp);
            }

        }
        // This is reached only when an exception occurred, so callers get null.
        return null;

    }


}
