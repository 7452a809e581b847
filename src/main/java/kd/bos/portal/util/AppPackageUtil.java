/*
 * Builds the files of an application deployment package on the server's disk and records package
 * versions in the database. The export methods write SQL scripts, jars, static resources and
 * page-scheme data into folders such as dbschema and preinsdata, with paths run through
 * SecurityUtils.normalize and often DevportalUtil.checkFilePath first. SAX-based writers then
 * produce the app XML, datamodel.xml and kdpkgs.xml manifests through getTransformerHandler and
 * the two createElement helpers, and zipDMFile packs a folder into dm/<name>.zip. Form-side
 * helpers turn IDataModel entry rows into JSON lists and build the top-level export tree nodes.
 * getDevPorductVersion derives the next package version from two version tables.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.DBVersion;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SecurityUtils;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.portal.model.PortalSchemeFile;
import kd.bos.servicehelper.ControlSchemaServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.bos.util.DisCardUtil;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Stateless helper: every member is static, and the only fields are constants and the logger, so
 * one call's output reaches another only through the lists, maps and arrays callers pass in or
 * through the files left on disk.
 */
public class AppPackageUtil {
    /**
     * Charset name used for the OutputStreamWriters and the transformer's encoding property.
     */
    public final static String UTF_8 = "UTF-8";
    public final static String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    public final static String CREATE_NEW_FILE_FLAG_S = "createNewFileFlag:%s";
    /**
     * A newline followed by four spaces; the XML writers emit it, or the local eight- and
     * twelve-space variants, as character data before an element to lay out the file by hand, and
     * some calls write only its first character to start the document on a new line.
     */
    public final static String FOUR = "\n    ";
    public final static String STRING = "string";
    public final static String SEPARATOR = "Separator";
    public final static String DBKEY = "dbkey";
    public final static String SQL_SCRIPT = "SqlScript";
    /**
     * Joined with the ISV id to form the product number used in T_META_PKPRODUCTVERSION rows and
     * in the lookups of getDevPorductVersion.
     */
    public final static String COSMIC_CUS = "cosmic_cus_";
    public final static String KDPKG = "kdpkg";
    public final static String SOURCE_PATH = "sourcePath";
    public final static String STATIC_RESOURCE = "staticResource";
    /**
     * Same text as the terminator exportAppPageScheme appends after each DELETE statement.
     */
    public final static String STR = ";\t\n";
    /**
     * Format for the KDBizException message raised when a PreInsDataScriptBuilder call fails in
     * exportAppPageScheme.
     */
    public final static String KSQLEXP_PLUGIN_ERROR_S = "KSQLExpPlugin error:%s.";
    private static Log logger = LogFactory.getLog(AppPackageUtil.class);
    private static final String SOURCE_NAME = "name";
    private static final String SOURCE_ID = "id";
    private static final String SOURCE_NUMBER = "number";
    /**
     * The eight *_ID constants end in #firmenu and, with the matching *_NUM constants, become the
     * id and number of the top-level nodes that getFirNodes returns.
     */
    private static final String APP_ID = "appmeta#firmenu";
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    private static final String APP_NUM = "appnum";
    private static final String PAGE_ID = "pagemeta#firmenu";
    private static final String PAGE_NUM = "pagenum";
    private static final String SCRIPT_ID = "scriptmeta#firmenu";
    private static final String SCRIPT_NUM = "scriptnum";
    private static final String BILLTYPE_ID = "billtypemeta#firmenu";
    private static final String BILLTYPE_NUM = "billtypenum";
    private static final String CODERULE_ID = "coderulemeta#firmenu";
    private static final String CODERULE_NUM = "coderulenum";
    private static final String CLOUD_ID = "cloudmeta#firmenu";
    private static final String CLOUD_NUM = "cloudnum";
    private static final String SCHEMA_ID = "schemameta#firmenu";
    private static final String SCHEMA_NUM = "schemanum";
    private static final String WORKBENCH_ID = "workbench#firmenu";
    private static final String WORKBENCH_NUM = "workbenchnum";
    /**
     * Keys of the JSON objects that putSqlIntoApp and getJarAndStaticResource build; createAppXML
     * reads URL_NAME and DATABASE back from the same objects.
     */
    private static final String URL_NAME = "urlname";
    private static final String URL = "url";
    private static final String DATABASE = "databasetype";
    private static final String BIZAPPID = "bizappid";
    private static final String DATAMODEL = "datamodel";
    private static final String PREINSDATA = "preinsdata";

    /**
     * Each label getter loads its text through ResManager under a fixed resource key in the
     * BOS_PORTAL_PLUGIN project on every call, so nothing is cached in a field; getFirNodes uses
     * these labels as node names.
     */
    private static String getAppName() {
        return ResManager.loadKDString("应用信息(包括菜单、功能分组)", "AppPackageUtil_0", BOS_PORTAL_PLUGIN);
    }

    private static String getPageName() {
        return ResManager.loadKDString("页面", "AppPackageUtil_1", BOS_PORTAL_PLUGIN);
    }

    private static String getScriptName() {
        return ResManager.loadKDString("脚本", "AppPackageUtil_2", BOS_PORTAL_PLUGIN);
    }

    private static String getBilltypeName() {
        return ResManager.loadKDString("单据类型", "AppPackageUtil_3", BOS_PORTAL_PLUGIN);
    }

    private static String getCoderuleName() {
        return ResManager.loadKDString("编码规则", "AppPackageUtil_4", BOS_PORTAL_PLUGIN);
    }

    private static String getCloudName() {
        return ResManager.loadKDString("业务云", "AppPackageUtil_5", BOS_PORTAL_PLUGIN);
    }

    private static String getSchemaName() {
        return ResManager.loadKDString("自定义控件方案", "AppPackageUtil_6", BOS_PORTAL_PLUGIN);
    }

    private static String getWorkbenchName() {
        return ResManager.loadKDString("应用工作台", "AppPackageUtil_7", BOS_PORTAL_PLUGIN);
    }

    /**
     * Stored as FPRODUCTNAME in the product version row and as the nameCN attribute of the product
     * element in kdpkgs.xml.
     */
    private static String getProductName() {
        return ResManager.loadKDString("金蝶云苍穹(二开)", "AppPackageUtil_8", BOS_PORTAL_PLUGIN);
    }


    /**
     * 将源文件压缩为dm目录下的应用包zip文件
     *
     * @param appPackageName 外层文件名称
     * @param zipPath        源文件路径
     */
    public static void zipDMFile(String zipPath, String appPackageName) {
        // Holds the source path only when it exists, so a missing folder hands an empty list to
        // DevportalUtil.zipFile.
        JSONArray filesArr = new JSONArray();
        File file = new File(SecurityUtils.normalize(zipPath));
        if (file.exists()) {
            filesArr.add(zipPath);
        }
        // The dm folder and the archive go under the checked form of zipPath: a zipPath of work
        // and name bos-demo give work/dm/bos-demo.zip, the same name createKdpkgsXML later lists
        // with .zip under sourcePath dm/.
        String checkzipPath = DevportalUtil.checkFilePath(zipPath);
        File dmFile = new File(SecurityUtils.normalize(checkzipPath + File.separator + "dm"));
        if (!dmFile.exists()) {
            dmFile.mkdirs();
        }
        File zipFile = new File(SecurityUtils.normalize(checkzipPath + File.separator + "dm" + File.separator + appPackageName + ".zip"));
        try {
            // The stream is closed on every path; if zipping already failed, a close failure is
            // attached as suppressed so the first error is the one rethrown.
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            Throwable primaryError = null;
            try {
                DevportalUtil.zipFile(filesArr, out, "");
            } catch (Throwable t) {
                primaryError = t;
                throw t;
            } finally {
                if (out != null) {
                    if (primaryError != null) {
                        try {
                            out.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        out.close();
                    }
                }

            }
        } catch (IOException e) {
            // IOException from opening, zipping or closing is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * 自定义控件方案导出.sql文件
     *
     * @param schemaId 自定义控件方案id
     * @param appPath  文件存放路径
     */
    public static void exportCustomSchemaSql(String schemaId, String appPath) {
        // The INSERT script for the scheme comes from ControlSchemaServiceHelper and is fetched
        // before the file check, so the lookup runs even when the file already exists.
        String insertSql = ControlSchemaServiceHelper.getInsertSql(schemaId);
        String prePath = File.separator + "preinsdata";
        String schemaFilePath = File.separator + schemaId + ".sql";
        // Both paths begin with the separator and get their final location from
        // DevportalUtil.checkFilePath.
        String checkPrePath = DevportalUtil.checkFilePath(prePath);
        String checschemaFilePath = DevportalUtil.checkFilePath(schemaFilePath);
        File preFile = new File(SecurityUtils.normalize(checkPrePath));
        if (!preFile.exists()) {
            preFile.mkdirs();
        }
        File schemaFile = new File(SecurityUtils.normalize(checschemaFilePath));
        // An existing script is left untouched; content is written only when the file is absent.
        if (!schemaFile.exists()) {
            OutputStreamWriter outputSteramWriter = null;
            // 定义FileOutputStream类型的对象
            FileOutputStream fileOutputStream = null;
            try {
                // The createNewFile result only decides a call to DisCardUtil.discard; the write
                // goes ahead either way, and FileOutputStream would create the file anyway.
                boolean createNewFileFlag = schemaFile.createNewFile();
                if (createNewFileFlag) {
                    DisCardUtil.discard();
                }
                fileOutputStream = new FileOutputStream(schemaFile);
                outputSteramWriter = new OutputStreamWriter(fileOutputStream, UTF_8);
                outputSteramWriter.write(insertSql);
            } catch (IOException e) {
                // Write failures surface as KDBizException carrying only the message.
                throw new KDBizException(e.getMessage());
            } finally {
                // The writer is closed before the stream under it; failures while closing are
                // ignored.
                if (outputSteramWriter != null) {
                    try {
                        outputSteramWriter.close();
                    } catch (Exception ioException) {
                        DisCardUtil.discard();
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Exception ioException) {
                        DisCardUtil.discard();
                    }
                }
            }
        }
    }

    /**
     * 导出编码规则和单据类型sql文件
     *
     * @param objectFile CoderuleFile或BillTypeFile对象
     * @param appPath    文件存放路径
     */
    public static void exportSource(String appPath, Object objectFile) {
        // Any object that is neither a CoderuleFile nor a BillTypeFile keeps the empty name and
        // empty list, so an empty file named .sql is created under preinsdata.
        String fileName = "";
        List<String> dataList = Collections.emptyList();
        // 添加编码规则sql
        if (objectFile instanceof CoderuleFile) {
            fileName = ((CoderuleFile) objectFile).getFileName();
            dataList = ((CoderuleFile) objectFile).getFileContent();
            // 添加单据类型sql
        } else if (objectFile instanceof BillTypeFile) {
            fileName = ((BillTypeFile) objectFile).getFileName();
            dataList = ((BillTypeFile) objectFile).getFileContent();
        }
        // Example: a CoderuleFile named cr_demo gives /preinsdata/cr_demo.sql before checkFilePath
        // resolves it.
        String filePath = File.separator + "preinsdata" + File.separator + fileName + ".sql";
        String checkFilePath = DevportalUtil.checkFilePath(filePath);
        File file = new File(SecurityUtils.normalize(checkFilePath));
        File coderuleAboveFile = file.getParentFile();
        if (!coderuleAboveFile.exists()) {
            coderuleAboveFile.mkdirs();
        }
        // As in the other exporters, an existing file is kept and not rewritten.
        if (!file.exists()) {
            OutputStreamWriter writer = null;
            // 定义FileOutputStream类型的对象
            FileOutputStream fileOutputStream = null;
            try {
                boolean createNewFileFlag = file.createNewFile();
                if (createNewFileFlag) {
                    DisCardUtil.discard();
                }
                fileOutputStream = new FileOutputStream(file);
                writer = new OutputStreamWriter(fileOutputStream, UTF_8);
                // Each list entry becomes one line ended by the platform line separator.
                for (String data : dataList) {
                    writer.write(data + System.lineSeparator());
                }
            } catch (Exception e) {
                // Failures are only logged, so the caller gets no sign that the file may be empty
                // or partial.
                logger.info("exportSource error", e);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ioException) {
                        // Writer close failures are logged; the stream close below still runs.
                        logger.info("exportCodeRuleSource", ioException);
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Exception ioException) {
                        DisCardUtil.discard();
                    }
                }
            }
        }
    }

    /**
     * 导出文件夹下的日志文件
     *
     * @param zipPath 源文件路径
     */
    public static void createLogInfo(String zipPath, String detailErrorInfo, String packagePath) {
        // Any file at packagePath is deleted and recreated, so each call replaces earlier content
        // instead of appending.
        File packageFile = new File(SecurityUtils.normalize(packagePath));
        FileOutputStream fos = null;
        try {
            if (packageFile.exists()) {
                boolean deleteFlag = packageFile.delete();
                if (deleteFlag) {
                    DisCardUtil.discard();
                }
            }
            boolean createNewFileFlag = packageFile.createNewFile();
            if (createNewFileFlag) {
                DisCardUtil.discard();
            }
            fos = new FileOutputStream(packageFile);
            // Text is written as UTF-8 bytes; a null detailErrorInfo throws NullPointerException,
            // which this catch does not handle, though finally still closes the stream.
            fos.write(detailErrorInfo.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // IOExceptions are logged and not rethrown.
            logger.info("createLogInfo", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    logger.info("createLogInfo close", e);
                }
            }
        }
    }

    /**
     * 导出应用顺序信息xml文件
     *
     * @param zipPath 源文件路径
     */
    public static void createAppInfo(String zipPath, List<String> appNumbers, String packagePath) {
        // The file at packagePath is overwritten, since FileOutputStream truncates it.
        File appInfoFile = new File(SecurityUtils.normalize(packagePath));
        OutputFormat format = OutputFormat.createPrettyPrint();
        FileOutputStream fileOutputStream = null;
        try {
            Document document = DocumentHelper.createDocument();
            Element root = document.addElement("AppDataModel");
            // seq is 1-based and follows list order: [a, b] yields AppSeq id=a seq=1 and AppSeq
            // id=b seq=2; an empty list yields only the AppDataModel root.
            int i = 1;
            for (String appNumber : appNumbers) {
                root.addElement("AppSeq").addAttribute("id",
                        appNumber).addAttribute("seq", String.valueOf(i));
                i++;
            }
            fileOutputStream = new FileOutputStream(appInfoFile);
            // Pretty-print format indents the dom4j output; closing the XMLWriter flushes it
            // before finally closes the stream.
            XMLWriter writer = new XMLWriter(fileOutputStream, format);
            writer.write(document);
            writer.close();
        } catch (Exception e) {
            // Any failure is logged only, leaving a possibly empty or partial file.
            logger.info("createAppInfo error", e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception ioException) {
                    DisCardUtil.discard();
                }
            }
        }
    }

    /**
     * 导出应用xml文件
     *
     * @param bizAppId      应用id
     * @param bizAppNum     应用编码
     * @param appPath       应用xml文件存放路径
     * @param dbschemaArr   建表sql数组
     * @param preinsdataArr 预置sql数组
     * @param sqlNameList   预置sql文件名列表
     * @param hasXmlFlag    是否包含xml预置数据
     */
    public static void createAppXML(String bizAppId, String bizAppNum, String appPath, JSONArray dbschemaArr, JSONArray preinsdataArr, List<String> sqlNameList, boolean hasXmlFlag) {
        // Loads the app metadata through the cache helper; the returned object is not used in this
        // method.
        AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        // dbkey value written on every dbschema and preinsdata SqlScript entry; the entries from
        // sqlNameList use basedata instead.
        String dbRoute = "999";
        String appXMLPath = appPath + File.separator + bizAppNum + ".xml";
        File appXMLFile = new File(SecurityUtils.normalize(appXMLPath));
        // Pre-creating the file is optional: FileOutputStream below creates or truncates it
        // anyway, and a failure here is only logged.
        if (!appXMLFile.exists()) {
            try {
                boolean createNewFileFlag = appXMLFile.createNewFile();
                if (createNewFileFlag) {
                    DisCardUtil.discard();
                }
            } catch (IOException exception) {
                logger.info(exception.getMessage());
            }
        }
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(appXMLFile);
            Throwable primaryError = null;
            try {
                TransformerHandler transformerHandle = getTransformerHandler(fileOutputStream);
                String four = FOUR;
                AttributesImpl coderuleImple = new AttributesImpl();
                AttributesImpl rootImple = new AttributesImpl();
                transformerHandle.startDocument();
                // Only the first character of FOUR, the newline, is written here.
                transformerHandle.characters(four.toCharArray(), 0, 1);
                rootImple.addAttribute("", "", "dympath", STRING, "metadata");
                // xmlpath is added only when XML preset data exists, pointing at the
                // preinsdata/xml folder that exportPageScheme fills.
                if (hasXmlFlag) {
                    rootImple.addAttribute("", "", "xmlpath", STRING, "preinsdata/xml");
                }
                transformerHandle.startElement("", "", "DataModel", rootImple);
                // Shared attribute set for every sqlNameList entry: KSQL type, ';' separator and
                // basedata key.
                coderuleImple.addAttribute("", "", "Type", STRING, "KSQL");
                coderuleImple.addAttribute("", "", SEPARATOR, STRING, ";");
                coderuleImple.addAttribute("", "", DBKEY, STRING, "basedata");
                // 生成dbschema建表sql元素
                if (dbschemaArr != null && dbschemaArr.size() > 0) {
                    for (int i = 0; i < dbschemaArr.size(); i++) {
                        // The cast needs each item to be a JSONObject, as putSqlIntoApp builds
                        // them.
                        JSONObject dbschemaObj = (JSONObject) dbschemaArr.get(i);
                        String dbschema = dbschemaObj.getString(URL_NAME);
                        String dataBaseType = dbschemaObj.getString(DATABASE);
                        AttributesImpl attrImple = new AttributesImpl();
                        attrImple.addAttribute("", "", "Type", STRING, dataBaseType);
                        attrImple.addAttribute("", "", SEPARATOR, STRING, ";");
                        attrImple.addAttribute("", "", DBKEY, STRING, dbRoute);
                        createElementWithoutAttribute(transformerHandle, attrImple, four, "dbschema/" + dbschema, SQL_SCRIPT);
                    }
                }
                // 生成preinsdata预置sql元素
                if (preinsdataArr != null && preinsdataArr.size() > 0) {
                    for (int i = 0; i < preinsdataArr.size(); i++) {
                        JSONObject preinsdataObj = (JSONObject) preinsdataArr.get(i);
                        String preinsdata = preinsdataObj.getString(URL_NAME);
                        String dataBaseType = preinsdataObj.getString(DATABASE);
                        AttributesImpl attrImple = new AttributesImpl();
                        attrImple.addAttribute("", "", "Type", STRING, dataBaseType);
                        attrImple.addAttribute("", "", SEPARATOR, STRING, ";");
                        attrImple.addAttribute("", "", DBKEY, STRING, dbRoute);
                        // Same shape as the dbschema entries, with the text prefixed by
                        // preinsdata/.
                        createElementWithoutAttribute(transformerHandle, attrImple, four, "preinsdata/" + preinsdata, SQL_SCRIPT);
                    }
                }
                // 生成coderule编码规则编码规则元素
                for (String sqlName : sqlNameList) {
                    createElementWithoutAttribute(transformerHandle, coderuleImple, four, "preinsdata/" + sqlName, SQL_SCRIPT);
                }
                transformerHandle.endElement("", "", "DataModel");
                transformerHandle.endDocument();
            } catch (Throwable t) {
                primaryError = t;
                throw t;
            } finally {
                // Same close pattern as zipDMFile: close errors are attached as suppressed when
                // the body already failed.
                if (fileOutputStream != null) {
                    if (primaryError != null) {
                        try {
                            fileOutputStream.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        fileOutputStream.close();
                    }
                }
            }
        } catch (TransformerConfigurationException | SAXException | IOException e) {
            // Transformer, SAX and IO failures become KDBizException with the message only; other
            // runtime exceptions pass through unchanged.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 处理建表sql和预置sql资源
     *
     * @param url     sql资源url
     * @param appPath 存放路径
     */
    public static void exportSchOrPreSource(String appPath, String urlName, String url, String sourceType) {
        String dbOrPrePath = "";
        String dbOrPreFullPath = "";
        // The content is read from the common temp-file cache by url, so the url must name an
        // entry there.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The body runs inside a TX.required handle that finally closes, attaching a close failure
        // to any earlier error.
        TXHandle tx = TX.required("mdl_BizAppDeployTreePlugin_exportSchOrPreSource");
        Throwable txError = null;
        try {
            // sourceType must be non-null and either dbschema or preinsdata; any other value
            // leaves both paths empty.
            if (sourceType.equals("dbschema")) {
                // Example: dbschema with urlName t.sql gives the folder /dbschema and the file
                // /dbschema/t.sql before checkFilePath.
                dbOrPrePath = File.separator + "dbschema";
                dbOrPreFullPath = dbOrPrePath + File.separator + urlName;
            } else if (sourceType.equals("preinsdata")) {
                dbOrPrePath = File.separator + "preinsdata";
                dbOrPreFullPath = dbOrPrePath + File.separator + urlName;
            }
            String checkDbOrPrePath = DevportalUtil.checkFilePath(dbOrPrePath);
            File dbOrPreFile = new File(SecurityUtils.normalize(checkDbOrPrePath));
            if (!dbOrPreFile.exists()) {
                dbOrPreFile.mkdirs();
            }
            String checkDbOrPreFullPath = DevportalUtil.checkFilePath(dbOrPreFullPath);
            File uploadFile = new File(SecurityUtils.normalize(checkDbOrPreFullPath));
            // The file is pre-created when missing and a failure there is ignored; the copy below
            // opens its own output stream.
            if (!uploadFile.exists()) {
                try {
                    boolean createNewFileFlag = uploadFile.createNewFile();
                    if (createNewFileFlag) {
                        DisCardUtil.discard();
                    }
                } catch (IOException exception) {
                    DisCardUtil.discard();
                }
            }
            Path customZipPath = Paths.get(dbOrPreFullPath);
            try {
                InputStream inputStream = cache.getInputStream(url);
                Throwable inputError = null;
                try {
                    // Copied line by line as UTF-8; readLine drops each line ending and newLine
                    // adds the platform one, so line endings are rewritten and the last line
                    // always ends with a separator.
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    Throwable readerError = null;
                    try {
                        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(customZipPath), StandardCharsets.UTF_8));
                        Throwable writerError = null;
                        try {
                            String line = null;
                            while ((line = in.readLine()) != null) {
                                bw.write(line);
                                bw.newLine();
                                // Flushing after every line pushes each line to the file as soon
                                // as it is read.
                                bw.flush();
                            }
                        } catch (Throwable t) {
                            writerError = t;
                            throw t;
                        } finally {
                            // Resources close in reverse order of opening, writer, reader, then
                            // input stream, each keeping the first error and adding close failures
                            // as suppressed.
                            if (bw != null) {
                                if (writerError != null) {
                                    try {
                                        bw.close();
                                    } catch (Throwable closeError) {
                                        writerError.addSuppressed(closeError);
                                    }
                                } else {
                                    bw.close();
                                }
                            }

                        }
                    } catch (Throwable t) {
                        readerError = t;
                        throw t;
                    } finally {
                        if (in != null) {
                            if (readerError != null) {
                                try {
                                    in.close();
                                } catch (Throwable closeError) {
                                    readerError.addSuppressed(closeError);
                                }
                            } else {
                                in.close();
                            }
                        }

                    }
                } catch (Throwable t) {
                    inputError = t;
                    throw t;
                } finally {
                    if (inputStream != null) {
                        if (inputError != null) {
                            try {
                                inputStream.close();
                            } catch (Throwable closeError) {
                                inputError.addSuppressed(closeError);
                            }
                        } else {
                            inputStream.close();
                        }
                    }

                }
            } catch (Exception exception) {
                // Read and write failures are logged, not thrown, so the transaction scope still
                // closes normally.
                logger.info(exception.getMessage(), exception);
            }
        } catch (Throwable t) {
            txError = t;
            throw t;
        } finally {
            if (tx != null) {
                if (txError != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        txError.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }

            }

        }
    }

    /**
     * 处理jar和静态资源资源
     *
     * @param zipPath 源文件路径
     * @param url     jar或静态资源文件url
     */
    public static void exportJarOrStaticSource(String zipPath, String urlName, String url, String relativePath) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Uses the same transaction name as exportSchOrPreSource.
        TXHandle tx = TX.required("mdl_BizAppDeployTreePlugin_exportSchOrPreSource");
        Throwable txError = null;
        try {
            // relativePath only decides which folder is created; the output file's path is built
            // from urlName alone.
            String libPath = File.separator + relativePath;
            String checkLibPath = DevportalUtil.checkFilePath(libPath);
            File libFile = new File(SecurityUtils.normalize(checkLibPath));
            if (!libFile.exists()) {
                libFile.mkdirs();
            }
            String jarPath = File.separator + urlName;
            String checkJarPath = DevportalUtil.checkFilePath(jarPath);
            File jarFile = new File(SecurityUtils.normalize(checkJarPath));
            if (!jarFile.exists()) {
                try {
                    boolean createNewFileFlag = jarFile.createNewFile();
                    if (createNewFileFlag) {
                        DisCardUtil.discard();
                    }
                } catch (IOException exception) {
                    DisCardUtil.discard();
                }
            }
            try {
                InputStream inputStream = cache.getInputStream(url);
                Throwable inputError = null;
                try {
                    OutputStream bos = new FileOutputStream(jarFile);
                    Throwable outputError = null;
                    try {
                        int readLength = 0;
                        // Bytes are copied unchanged through a 1024 × 1024 byte buffer, so binary
                        // content such as jars keeps its exact bytes.
                        byte[] buf = new byte[1048576];
                        while ((readLength = inputStream.read(buf)) != -1) {
                            bos.write(buf, 0, readLength);
                        }
                        // The stream is closed here after the loop and again in finally; a second
                        // close of a FileOutputStream has no effect.
                        bos.close();
                    } catch (Throwable t) {
                        outputError = t;
                        throw t;
                    } finally {
                        if (bos != null) {
                            if (outputError != null) {
                                try {
                                    bos.close();
                                } catch (Throwable closeError) {
                                    outputError.addSuppressed(closeError);
                                }
                            } else {
                                bos.close();
                            }
                        }

                    }
                } catch (Throwable t) {
                    inputError = t;
                    throw t;
                } finally {
                    if (inputStream != null) {
                        if (inputError != null) {
                            try {
                                inputStream.close();
                            } catch (Throwable closeError) {
                                inputError.addSuppressed(closeError);
                            }
                        } else {
                            inputStream.close();
                        }
                    }

                }
            } catch (Exception exception) {
                // Only the message is logged here, without the stack trace, and the error is not
                // rethrown.
                logger.info(exception.getMessage());
            }
        } catch (Throwable t) {
            txError = t;
            throw t;
        } finally {
            if (tx != null) {
                if (txError != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        txError.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }

            }

        }
    }

    /**
     * 处理应用自定义静态资源
     *
     * @param sourceUrl  自定义资源压缩包url
     * @param schemaPath 自定义静态资源解压路径
     * @param zipPath    源文件路径
     * @param schemaId   控件方案id
     * @throws IOException
     */
    public static void exportCustomResource(String sourceUrl, String schemaPath, String zipPath, String schemaId) throws IOException {
        // The archive is read from the attachment file service, not from the temp-file cache the
        // other exporters use.
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        OutputStream outPutStream = null;
        try {
            InputStream inputStream = fileService.getInputStream(sourceUrl);
            Throwable inputError = null;
            try {
                String checkSchemaPath = DevportalUtil.checkFilePath(schemaPath);
                File customFile = new File(SecurityUtils.normalize(checkSchemaPath));
                // schemaPath is created up front, so an archive without entries still leaves an
                // empty folder.
                customFile.mkdirs();
                try {
                    ZipInputStream zipIn = new ZipInputStream(inputStream);
                    Throwable zipError = null;
                    try {
                        ZipEntry entry = null;
                        while ((entry = zipIn.getNextEntry()) != null) {
                            // Directory entries only make sure the schemaPath folder exists;
                            // nested folders are created from each file entry's parent further
                            // down.
                            if (entry.isDirectory()) {
                                String name = entry.getName();
                                name = name.substring(0, name.length() - 1);
                                File entryFile = new File(SecurityUtils.normalize(checkSchemaPath));
                                entryFile.mkdirs();
                            } else {
                                // Each file lands at schemaPath plus the entry name, checked and
                                // normalized.
                                String checkSchemaPathEntity = DevportalUtil.checkFilePath(schemaPath + File.separator + entry.getName());
                                File child = new File(SecurityUtils.normalize(checkSchemaPathEntity));
                                String childPath = child.getAbsolutePath();
                                // When the absolute path holds backslashes it is rewritten with
                                // forward slashes and checked again, e.g. C:\a\b.js becomes
                                // C:/a/b.js.
                                if (childPath.contains("\\")) {
                                    childPath = childPath.replace("\\", "/");
                                    String checkChilPath = DevportalUtil.checkFilePath(childPath);
                                    child = new File(SecurityUtils.normalize(checkChilPath));
                                }
                                if (!child.getParentFile().exists()) {
                                    child.getParentFile().mkdirs();
                                }
                                // outPutStream is reopened for each file entry and closed after
                                // it; the outer finally closes the last one again when an error
                                // cut a copy short.
                                outPutStream = new FileOutputStream(child);
                                int len = 0;
                                byte[] buf = new byte[1024];
                                while ((len = zipIn.read(buf)) != -1) {
                                    outPutStream.write(buf, 0, len);
                                }
                                safeClose(outPutStream);
                            }
                        }
                        // After extraction, every file under schemaPath is listed into a JSON file
                        // written by DevportalUtil.createJsonFile under
                        // zipPath/schemasource/<schemaId>.
                        String jsonPath = zipPath + File.separator + "schemasource" + File.separator + schemaId;
                        List<String> fileList = new ArrayList<>();
                        List<String> schemaList = DevportalUtil.recursiveFiles(schemaPath, fileList);
                        Map<String, Object> agencyMap = new HashMap<>();
                        List<String> jsonStr = new ArrayList<>(10);
                        for (String schemaFileName : schemaList) {
                            String replaceSchema = schemaFileName.replace(File.separator, "/");
                            // Each listed path, with separators turned into '/', is cut from its
                            // first webapp, e.g. res/webapp/js/a.js becomes webapp/js/a.js; a path
                            // without webapp makes indexOf return -1 and substring throw.
                            String schemaFile = replaceSchema.substring(replaceSchema.indexOf("webapp"));
                            jsonStr.add(schemaFile);
                        }
                        // The JSON holds one key, modify, whose value is the list of those
                        // webapp-relative paths.
                        agencyMap.put("modify", jsonStr);
                        String keyListValue = SerializationUtils.toJsonString(agencyMap);
                        DevportalUtil.createJsonFile(keyListValue, jsonPath, "webapp");
                    } catch (Throwable t) {
                        zipError = t;
                        throw t;
                    } finally {
                        if (zipIn != null) {
                            if (zipError != null) {
                                try {
                                    zipIn.close();
                                } catch (Throwable closeError) {
                                    zipError.addSuppressed(closeError);
                                }
                            } else {
                                zipIn.close();
                            }
                        }
                    }
                } catch (Exception exception) {
                    logger.info(exception.getMessage(), exception);
                    // Inner failures are logged and wrapped in IOException, and the outer catch
                    // logs them a second time.
                    throw new IOException(exception.getMessage(), exception);
                }
            } catch (Throwable t) {
                inputError = t;
                throw t;
            } finally {
                if (inputStream != null) {
                    if (inputError != null) {
                        try {
                            inputStream.close();
                        } catch (Throwable closeError) {
                            inputError.addSuppressed(closeError);
                        }
                    } else {
                        inputStream.close();
                    }
                }

            }
        } catch (Exception exception) {
            // Failures are logged and passed on to the caller as IOException.
            logger.info(exception.getMessage(), exception);
            if (exception instanceof IOException) {
                throw (IOException) exception;
            }
            throw new IOException(exception.getMessage(), exception);
        } finally {
            safeClose(outPutStream);
        }
    }

    /**
     * 处理输出流关闭
     *
     * @param fis 输出流对象
     */
    public static void safeClose(OutputStream fis) {
        // Null streams are skipped and close failures ignored, so it can be called on a stream
        // that may never have been opened.
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                DisCardUtil.discard();
            }
        }
    }


    /**
     * 获取jar和静态资源信息
     *
     * @param jarMsg          收集jar资源
     * @param staticSourceMsg 收集静态资源
     * @param dataModel       数据模型
     */
    public static void getJarAndStaticResource(JSONArray jarMsg, JSONArray staticSourceMsg, IDataModel dataModel) {
        // Reads every row of sourceentryentity and sorts it by comparing sourcetype with the two
        // labels loaded through ResManager; rows matching neither label are dropped.
        int sourceRowCount = dataModel.getEntryRowCount("sourceentryentity");
        for (int i = 0; i < sourceRowCount; i++) {
            // Each object carries urlname, url and sourceappid copied from the row.
            JSONObject sourceObject = new JSONObject();
            String sourceType = (String) dataModel.getValue("sourcetype", i);
            String sourceName = (String) dataModel.getValue("sourcename", i);
            String sourcePath = (String) dataModel.getValue("sourceurl", i);
            String sourceAppId = (String) dataModel.getValue("sourceappid", i);
            sourceObject.put(URL_NAME, sourceName);
            sourceObject.put(URL, sourcePath);
            sourceObject.put("sourceappid", sourceAppId);
            if (ResManager.loadKDString("静态资源", "AppPackageUtil_9", BOS_PORTAL_PLUGIN).equals(sourceType)) {
                staticSourceMsg.add(sourceObject);
            } else if (ResManager.loadKDString("JAR包", "AppPackageUtil_10", BOS_PORTAL_PLUGIN).equals(sourceType)) {
                jarMsg.add(sourceObject);
            }
        }
    }

    /**
     * 将sql放入到应用中
     *
     * @param sqlRowCount   sql资源总数
     * @param selectAppId   选择的应用id
     * @param dbschemaMsg   收集建表sql资源
     * @param preinsdataMsg 收集预置sql资源
     * @param dataModel     数据模型
     */
    public static void putSqlIntoApp(int sqlRowCount, String selectAppId, JSONArray dbschemaMsg, JSONArray preinsdataMsg, IDataModel dataModel) {
        // Rows 0 to sqlRowCount - 1 are read; the count is taken as the caller gives it.
        for (int i = 0; i < sqlRowCount; i++) {
            JSONObject sqlObject = new JSONObject();
            String sqlAppId = (String) dataModel.getValue("sqlappid", i);
            String sqlType = (String) dataModel.getValue("sqltype", i);
            String sqlName = (String) dataModel.getValue("sqlname", i);
            String sqlPath = (String) dataModel.getValue("urlpath", i);
            String dataBaseType = (String) dataModel.getValue("databasetype", i);
            // Only rows whose sqlappid equals selectAppId are kept; a null sqlappid throws
            // NullPointerException.
            if (sqlAppId.equals(selectAppId)) {
                sqlObject.put(URL_NAME, sqlName);
                sqlObject.put(URL, sqlPath);
                sqlObject.put(DATABASE, dataBaseType);
                // Kept rows go to dbschemaMsg or preinsdataMsg by comparing sqltype with the
                // loaded labels, and other types are dropped; each object holds urlname, url and
                // databasetype, the keys createAppXML reads.
                if (ResManager.loadKDString("建表SQL", "AppPackageUtil_11", BOS_PORTAL_PLUGIN).equals(sqlType)) {
                    dbschemaMsg.add(sqlObject);
                } else if (ResManager.loadKDString("预置SQL", "AppPackageUtil_12", BOS_PORTAL_PLUGIN).equals(sqlType)) {
                    preinsdataMsg.add(sqlObject);
                }
            }
        }
    }

    /**
     * For each workbench main page id, writes the scheme's SQL to preinsdata under mainPath and
     * its XML data to preinsdata/xml, appends each SQL file name to sqlNameList and returns true
     * if any scheme brought XML.
     */
    public static boolean exportPageScheme(List<Long> wkBenchList, String mainPath, List<String> sqlNameList) {
        Map<Long, PortalSchemeFile> pageSchemeMap = exportAppPageScheme(wkBenchList);
        boolean hasXml = false;
        // exportAppPageScheme returns a HashMap, so schemes, and the names they add to
        // sqlNameList, come in no fixed order.
        for (Map.Entry<Long, PortalSchemeFile> entry : pageSchemeMap.entrySet()) {
            PortalSchemeFile portalSchemeFile = entry.getValue();
            String portalSchemeSqlName = portalSchemeFile.getFileName();
            // The name is added before the file is written and stays even if writing fails.
            sqlNameList.add(portalSchemeSqlName);
            String portalSchemeSqlContent = portalSchemeFile.getSql();
            String checkMainPath = DevportalUtil.checkFilePath(mainPath);
            String pageSchemeFilePath = checkMainPath + File.separator + "preinsdata" + File.separator + portalSchemeSqlName;
            String pageSchemeXmlPath = checkMainPath + File.separator + "preinsdata" + File.separator + "xml";
            String checkPageSchemeFilePath = DevportalUtil.checkFilePath(pageSchemeFilePath);
            File pageSchemeFile = new File(SecurityUtils.normalize(checkPageSchemeFilePath));
            File pageSchemeParentFile = pageSchemeFile.getParentFile();
            if (!pageSchemeParentFile.exists()) {
                pageSchemeParentFile.mkdirs();
            }
            // An existing SQL file is left untouched.
            if (!pageSchemeFile.exists()) {
                OutputStreamWriter writer = null;
                // 定义FileOutputStream类型的对象
                FileOutputStream fileOutputStream = null;
                try {
                    boolean createNewFileFlag = pageSchemeFile.createNewFile();
                    if (createNewFileFlag) {
                        DisCardUtil.discard();
                    }
                    fileOutputStream = new FileOutputStream(pageSchemeFile);
                    writer = new OutputStreamWriter(fileOutputStream, UTF_8);
                    writer.write(portalSchemeSqlContent);
                } catch (Exception e) {
                    logger.info("io error", e);
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException ioException) {
                            logger.info("exportCodeRuleSource", ioException);
                        }
                    }
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (Exception ioException) {
                            DisCardUtil.discard();
                        }
                    }
                }
            }
            Map<String, StringWriter> xmlMap = portalSchemeFile.getXmlMap();
            if (xmlMap != null && !xmlMap.isEmpty()) {
                hasXml = true;
            }
            // A scheme whose XML map is null ends the method at once with false, skipping the
            // remaining schemes; its SQL file and name have already been handled by then.
            if (Objects.isNull(xmlMap)) {
                return false;
            }
            // Each key is a file name under preinsdata/xml and each value the XML text, which is
            // parsed and pretty-printed as UTF-8 with text whitespace kept; existing XML files are
            // overwritten.
            for (Map.Entry<String, StringWriter> portalSchemeEntry : xmlMap.entrySet()) {
                String xmlName = portalSchemeEntry.getKey();
                StringWriter xmlContent = portalSchemeEntry.getValue();
                String xmlFilePath = pageSchemeXmlPath + File.separator + xmlName;
                XMLWriter writer = null;
                FileOutputStream fileOutputStream = null;
                try {
                    Document document = DocumentParseUtil.parseText(xmlContent.toString());
                    OutputFormat format = OutputFormat.createPrettyPrint();
                    format.setEncoding("utf-8");
                    format.setTrimText(false);
                    String checkPageSchemeXmlPath = DevportalUtil.checkFilePath(pageSchemeXmlPath);
                    File xmlPathFile = new File(SecurityUtils.normalize(checkPageSchemeXmlPath));
                    if (!xmlPathFile.exists()) {
                        xmlPathFile.mkdirs();
                    }
                    String checkXmlFilePath = DevportalUtil.checkFilePath(xmlFilePath);
                    File xmlFile = new File(SecurityUtils.normalize(checkXmlFilePath));
                    if (!xmlFile.exists()) {
                        boolean createNewFileFlag = xmlFile.createNewFile();
                        if (createNewFileFlag) {
                            DisCardUtil.discard();
                        }
                    }
                    fileOutputStream = new FileOutputStream(xmlFile);
                    writer = new XMLWriter(fileOutputStream, format);
                    writer.write(document);
                } catch (Exception e) {
                    // A failure on one XML file is logged and the loop moves on to the next.
                    logger.info("io error", e);
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException ioException) {
                            DisCardUtil.discard();
                        }
                    }
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (Exception ioException) {
                            DisCardUtil.discard();
                        }
                    }
                }
            }
        }
        return hasXml;
    }

    /**
     * 创建datamodel.xml
     *
     * @param bizAppId     应用id
     * @param selectAppNum 选中应用编码
     * @param bizCloudNum  业务云编码
     * @param appVersion   应用版本
     * @param zipPath      文件目录
     */
    public static void createDataModelXML(String bizAppId, String selectAppNum, String bizCloudNum, String appVersion, String zipPath) {
        // The file sits at zipPath/datamodel/datamodel.xml; no folder is created here, so
        // datamodel must already exist or opening the stream fails and becomes KDBizException.
        String dataModelPath = zipPath + File.separator + DATAMODEL + File.separator + "datamodel.xml";
        File dataModelFile = new File(SecurityUtils.normalize(dataModelPath));
        if (!dataModelFile.exists()) {
            try {
                boolean createNewFileFlag = dataModelFile.createNewFile();
                if (createNewFileFlag) {
                    DisCardUtil.discard();
                }
            } catch (IOException e) {
                DisCardUtil.discard();
            }
        }
        try {
            FileOutputStream out = new FileOutputStream(dataModelFile);
            Throwable primaryError = null;
            try {
                TransformerHandler transformerHandle = getTransformerHandler(out);
                String four = FOUR;
                String eight = "\n        ";
                AttributesImpl attrImple = new AttributesImpl();
                AttributesImpl rootImple = new AttributesImpl();
                transformerHandle.startDocument();
                // 生成元素根标签
                transformerHandle.characters(four.toCharArray(), 0, 1);
                // Cloud numbers dev, sys and wfs, in any letter case, are written as bos; e.g. SYS
                // with app demo gives name bos and pkname bos-demo. A null bizCloudNum throws
                // NullPointerException.
                if (bizCloudNum.equalsIgnoreCase("dev") || bizCloudNum.equalsIgnoreCase("sys") || bizCloudNum.equalsIgnoreCase("wfs")){
                    bizCloudNum = "bos";
                }
                rootImple.addAttribute("", "", SOURCE_NAME, STRING, bizCloudNum);
                transformerHandle.startElement("", "", "Package", rootImple);
                // 生成版本元素
                createElementWithoutAttribute(transformerHandle, null, four, appVersion, "ver");
                transformerHandle.characters(four.toCharArray(), 0, four.length());
                // app is started while attrImple is still empty; the attributes added next are
                // used for the item element inside it.
                transformerHandle.startElement("", "", "app", attrImple);
                // 生成应用标签属性
                attrImple.addAttribute("", "", "id", STRING, selectAppNum);
                attrImple.addAttribute("", "", SOURCE_NAME, STRING, selectAppNum);
                // pkname is <cloud>-<app>, the dash-joined shape that createKdpkgsXML splits on
                // '-' to get an app number.
                attrImple.addAttribute("", "", "pkname", STRING, bizCloudNum + "-" + selectAppNum);
                attrImple.addAttribute("", "", "path", STRING, "main/" + selectAppNum);
                transformerHandle.characters(eight.toCharArray(), 0, eight.length());
                transformerHandle.startElement("", "", "item", attrImple);
                transformerHandle.endElement("", "", "item");
                transformerHandle.characters(four.toCharArray(), 0, four.length());
                transformerHandle.endElement("", "", "app");
                transformerHandle.endElement("", "", "Package");
                transformerHandle.endDocument();
            } catch (Throwable t) {
                primaryError = t;
                throw t;
            } finally {
                if (out != null) {
                    if (primaryError != null) {
                        try {
                            out.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        out.close();
                    }
                }
            }
        } catch (IOException | SAXException | TransformerConfigurationException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 生成kdpkgs.xml文件
     *
     * @param appPackageNames 选择应用编码列表
     * @param dmMD5Vals       收集dm的MD5值
     * @param zipPath         文件存放路径
     * @param jarMsg          收集jar资源
     * @param staticSourceMsg 收集静态资源
     */
    public static void createKdpkgsXML(List<String> appPackageNames, Map<String, String> dmMD5Vals, String zipPath,
                                       Map<String, String> jarMsg, Map<String, String> staticSourceMsg, List<String> customList, IFormView formView, IPageCache pageCache, IDataModel dataModel, Control descriptionControl, Control nameControl) {
        // Writes zipPath/kdpkgs.xml and, while doing so, writes version rows to the basedata
        // database, so a call has effects beyond the file.
        String packagePath = zipPath + File.separator + "kdpkgs.xml";
        String checkPackagePath = DevportalUtil.checkFilePath(packagePath);
        File packageFile = new File(SecurityUtils.normalize(checkPackagePath));
        if (!packageFile.exists()) {
            try {
                boolean createNewFileFlag = packageFile.createNewFile();
                if (createNewFileFlag) {
                    DisCardUtil.discard();
                }
            } catch (IOException e) {
                DisCardUtil.discard();
            }
        }
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(packageFile);
            Throwable primaryError = null;
            try {
                TransformerHandler transformerHandle = getTransformerHandler(fileOutputStream);
                String four = FOUR;
                String eight = "\n        ";
                String twelve = "\n            ";
                AttributesImpl rootImple = new AttributesImpl();
                AttributesImpl productImple = new AttributesImpl();
                AttributesImpl staticResImple = new AttributesImpl();
                transformerHandle.startDocument();
                // ISV id from ISVService: the root isv attribute and the key of the product
                // version rows.
                String isvString = ISVService.getISVInfo().getId();
                // 生成元素根标签
                transformerHandle.characters(four.toCharArray(), 0, 1);
                rootImple.addAttribute("", "", "isv", STRING, isvString);
                transformerHandle.startElement("", "", KDPKG + "s", rootImple);
                // 生成版本元素格式
                createElementWithAttribute(transformerHandle, four, "", "format", "ver", STRING, "1.1");
                transformerHandle.characters(four.toCharArray(), 0, four.length());
                transformerHandle.startElement("", "", "description", null);
                // The time uses the server's default time zone and the pattern yyyy-MM-dd
                // HH:mm:ss.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dataFormat = sdf.format(new Date());
                createElementWithoutAttribute(transformerHandle, null, eight, dataFormat, "time");
                String description = "";
                // pacckdescription is read only when a description control is given; a null value
                // there throws when getLocaleValue is called.
                if (descriptionControl != null) {
                    OrmLocaleValue localeValue = (OrmLocaleValue) dataModel.getValue("pacckdescription");
                    description = localeValue.getLocaleValue();
                }
                createElementWithoutAttribute(transformerHandle, null, eight, description, "content");
                transformerHandle.characters(four.toCharArray(), 0, four.length());
                transformerHandle.endElement("", "", "description");
                transformerHandle.characters(four.toCharArray(), 0, four.length());
                // The pkversion value is used for the product row, every app row, each app's ver
                // element and the staticResource ver attribute.
                String packageVersion = (String) dataModel.getValue("pkversion");
                List<String> productSqlList = new ArrayList<>();
                // Old rows for this ISV and product number are removed by a statement built with
                // String.format and handed to DevportalUtil.insertDevVersion before the insert
                // batch runs.
                String delProductSql = String.format("delete from T_META_PKPRODUCTVERSION where FISV = '%s' and FPRODUCTNUMBER = '%s';", isvString, (COSMIC_CUS + isvString));
                List<Object[]> productSqlParameters = new ArrayList<>();
                String insertProductSql = "insert into T_META_PKPRODUCTVERSION (FID,FISV,FPRODUCTNUMBER,FPRODUCTNAME,FUPGRADETIME,FVERSION) values (?,?,?,?,?,?)";
                // Type codes -5, 12 and 93 are BIGINT, VARCHAR and TIMESTAMP in java.sql.Types;
                // FID is a fresh id generated for the table.
                productSqlParameters.add(new SqlParameter[]{new SqlParameter(":FID", -5, DB.genLongId("T_META_PKPRODUCTVERSION")),
                new SqlParameter(":FISV", 12, isvString),
                new SqlParameter(":FPRODUCTNUMBER", 12, (COSMIC_CUS + isvString)),
                new SqlParameter(":FPRODUCTNAME", 12,  getProductName()),
                new SqlParameter(":FUPGRADETIME", 93, new Timestamp(System.currentTimeMillis())),
                new SqlParameter(":FVERSION", 12, packageVersion)});
                productSqlList.add(delProductSql);
                DevportalUtil.insertDevVersion(productSqlList);
                DB.executeBatch(DBRoute.basedata, insertProductSql, productSqlParameters);
                String bizAppId = (String) formView.getFormShowParameter().getCustomParam(BIZAPPID);
                AppMetadata appmeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                // The product name attribute below is built from the app metadata's ISV, while the
                // database rows use the ISVService id.
                String appIsv = appmeta.getIsv();
                // 生成产品元素标签
                productImple.addAttribute("","","name","","cosmic_cus_"+appIsv);
                productImple.addAttribute("","","nameCN","",getProductName());
                productImple.addAttribute("","","ver","",packageVersion);
                transformerHandle.characters(four.toCharArray(),0,four.length());
                transformerHandle.startElement("","","product",productImple);
                Map<String, String> appMap = new HashMap<>(20);
                for (String appPackageName : appPackageNames) {
                    // The app number is the text between the first and second dash, e.g. bos-demo
                    // gives demo and bos-my-app gives my; a name without a dash throws
                    // ArrayIndexOutOfBoundsException.
                    String appNum = appPackageName.split("-")[1];
                    List<String> sqlList = new ArrayList<>();
                    String delSql = String.format("delete from T_META_PACKAGEAPPVERSION where FAPPID = '%s';", appNum);
                    List<Object[]> appSqlParameters = new ArrayList<>();
                    String insertAppSql = "insert into T_META_PACKAGEAPPVERSION (FID,FAPPID,FUPGRADETIME,FDBVERSION) values (?,?,?,?)";
                    appSqlParameters.add(new SqlParameter[]{new SqlParameter(":FID", -5, getLongId()),
                            new SqlParameter(":FAPPID", 12, appNum),
                            new SqlParameter(":FUPGRADETIME", 93, new Timestamp(System.currentTimeMillis())),
                            new SqlParameter(":FDBVERSION", 12, packageVersion)});
                    // Each app gets a new T_META_PACKAGEAPPVERSION row with an id from getLongId
                    // and the package version as FDBVERSION.
                    executeBatchMethod(insertAppSql, appSqlParameters);
                    sqlList.add(delSql);
                    DevportalUtil.insertDevVersion(sqlList);
                    transformerHandle.characters(eight.toCharArray(), 0, eight.length());
                    transformerHandle.startElement("", "", "app", null);
                    createElementWithoutAttribute(transformerHandle, null, twelve, appNum, "name");
                    createElementWithoutAttribute(transformerHandle, null, twelve, packageVersion, "ver");
                    createElementWithoutAttribute(transformerHandle, null, twelve, appNum, "appids");
                    createElementWithoutAttribute(transformerHandle, null, twelve, "", "dependon");
                    // A 10-character hex id from a random UUID with its dashes removed; it names
                    // this app's dm kdpkg entry and starts its resource list.
                    String appUUID = (UUID.randomUUID().toString()).replace("-", "").substring(0, 10);
                    StringBuilder dmUUID = new StringBuilder();
                    dmUUID.append(appUUID);
                    appMap.put(appPackageName, appUUID);
                    // 处理jar
                    if (!jarMsg.isEmpty()) {
                        for (Map.Entry<String, String> jarEntry : jarMsg.entrySet()) {
                            String jarKey = jarEntry.getKey();
                            String jarVal = jarEntry.getValue();
                            String jarAppNum = jarVal.split("-")[0];
                            if (appNum.equals(jarAppNum)) {
                                String jarUUID = (UUID.randomUUID().toString()).replace("-", "").substring(0, 10);
                                dmUUID.append(",").append(jarUUID);
                                jarMsg.put(jarKey, jarVal + "-" + jarUUID);
                            }
                        }
                    }
                    // resource lists the app id and then its jar ids, comma-separated, e.g.
                    // id1,id2.
                    createElementWithoutAttribute(transformerHandle, null, twelve, dmUUID.toString(), "resource");
                    transformerHandle.characters(eight.toCharArray(), 0, eight.length());
                    transformerHandle.endElement("", "", "app");
                }
                transformerHandle.characters(four.toCharArray(), 0, four.length());
                transformerHandle.endElement("", "", "product");
                // 生成应用kdpkg元素
                if (!appMap.isEmpty()) {
                    // appMap is a HashMap, so dm kdpkg entries do not follow appPackageNames
                    // order; the lambda wraps checked SAX errors in KDBizException because forEach
                    // cannot throw them.
                    appMap.forEach((appPackageName, appUUID) -> {
                        try {
                            transformerHandle.characters(four.toCharArray(), 0, four.length());
                            transformerHandle.startElement("", "", KDPKG, null);
                            String dmName = appPackageName + ".zip";
                            createElementWithoutAttribute(transformerHandle, null, eight, appUUID, "ID");
                            // The md5 element is written only when dmMD5Vals holds a value for
                            // this package name.
                            if (dmMD5Vals.containsKey(appPackageName)) {
                                // 生成dm的MD5值
                                createElementWithoutAttribute(transformerHandle, null, eight, dmMD5Vals.get(appPackageName), "md5");
                            }
                            // name <package>.zip with sourcePath dm/ refers to the archive
                            // zipDMFile writes into the dm folder.
                            createElementWithoutAttribute(transformerHandle, null, eight, dmName, "name");
                            createElementWithoutAttribute(transformerHandle, null, eight, "dm", "type");
                            createElementWithoutAttribute(transformerHandle, null, eight, "dm/", SOURCE_PATH);
                            transformerHandle.characters(four.toCharArray(), 0, four.length());
                            transformerHandle.endElement("", "", KDPKG);
                        } catch (Exception e) {
                            throw new KDBizException(e.getMessage());
                        }
                    });
                }
                // 生成jar元素
                if (jarMsg != null && jarMsg.size() > 0) {
                    for (Map.Entry<String, String> jarEntry : jarMsg.entrySet()) {
                        String jarKey = jarEntry.getKey();
                        String jarVal = jarEntry.getValue();
                        transformerHandle.characters(four.toCharArray(), 0, four.length());
                        transformerHandle.startElement("", "", KDPKG, null);
                        // md5 comes from the second and the id from the third dash-separated part,
                        // so every jar must have matched an app above; a value still holding two
                        // parts throws ArrayIndexOutOfBoundsException.
                        String[] jarStrArr = jarVal.split("-");
                        String jarMD5Value = jarStrArr[1];
                        String jarUUID = jarStrArr[2];
                        createElementWithoutAttribute(transformerHandle, null, eight, jarUUID, "ID");
                        createElementWithoutAttribute(transformerHandle, null, eight, jarMD5Value, "md5");
                        createElementWithoutAttribute(transformerHandle, null, eight, jarKey, "name");
                        createElementWithoutAttribute(transformerHandle, null, eight, "jar", "type");
                        createElementWithoutAttribute(transformerHandle, null, eight, "jar/", SOURCE_PATH);
                        createElementWithoutAttribute(transformerHandle, null, eight, "cus", "outputPath");
                        transformerHandle.characters(four.toCharArray(), 0, four.length());
                        transformerHandle.endElement("", "", KDPKG);
                    }
                }
                StringBuilder staticResource = new StringBuilder();
                // 生成静态资源标签
                if (staticSourceMsg != null && staticSourceMsg.size() > 0) {
                    for (Map.Entry<String, String> staticSourceEntry : staticSourceMsg.entrySet()) {
                        String staticSourceName = staticSourceEntry.getKey();
                        String staticSourceMD5Value = staticSourceEntry.getValue();
                        // Each uploaded static resource gets a fresh id, gathered comma-joined in
                        // staticResource for the closing staticResource element.
                        String staticSourceUUID = (UUID.randomUUID().toString()).replace("-", "").substring(0, 10);
                        if (StringUtils.isNotBlank(staticResource)) {
                            staticResource.append(",").append(staticSourceUUID);
                        } else {
                            staticResource.append(staticSourceUUID);
                        }
                        transformerHandle.characters(four.toCharArray(), 0, four.length());
                        transformerHandle.startElement("", "", KDPKG, null);
                        createElementWithoutAttribute(transformerHandle, null, eight, staticSourceUUID, "ID");
                        createElementWithoutAttribute(transformerHandle, null, eight, staticSourceMD5Value, "md5");
                        createElementWithoutAttribute(transformerHandle, null, eight, staticSourceName, "name");
                        createElementWithoutAttribute(transformerHandle, null, eight, "staticResource", "type");
                        createElementWithoutAttribute(transformerHandle, null, eight, "resource/uploadsource", SOURCE_PATH);
                        transformerHandle.characters(four.toCharArray(), 0, four.length());
                        transformerHandle.endElement("", "", KDPKG);
                    }
                }
                // 生成应用自定义静态资源kdpkg标签
                for (String customStatic : customList) {
                    String customSourceUUID = (UUID.randomUUID().toString()).replace("-", "").substring(0, 10);
                    if (StringUtils.isNotBlank(staticResource)) {
                        staticResource.append(",").append(customSourceUUID);
                    } else {
                        staticResource.append(customSourceUUID);
                    }
                    transformerHandle.characters(four.toCharArray(), 0, four.length());
                    transformerHandle.startElement("", "", KDPKG, null);
                    createElementWithoutAttribute(transformerHandle, null, eight, customSourceUUID, "ID");
                    // The custom resource's md5 is read from the page cache under its name, and
                    // the entry is then removed, so each key is read once.
                    String customSourceMD5Value = pageCache.get(customStatic);
                    pageCache.remove(customStatic);
                    createElementWithoutAttribute(transformerHandle, null, eight, customSourceMD5Value, "md5");
                    createElementWithoutAttribute(transformerHandle, null, eight, customStatic, "name");
                    createElementWithoutAttribute(transformerHandle, null, eight, "staticResource", "type");
                    createElementWithoutAttribute(transformerHandle, null, eight, "resource/custom", SOURCE_PATH);
                    transformerHandle.characters(four.toCharArray(), 0, four.length());
                    transformerHandle.endElement("", "", KDPKG);
                }
                // 生成静态资源元素
                staticResImple.addAttribute("", "", "ver", "", packageVersion);
                transformerHandle.characters(four.toCharArray(), 0, four.length());
                transformerHandle.startElement("", "", STATIC_RESOURCE, staticResImple);
                createElementWithoutAttribute(transformerHandle, null, eight, staticResource.toString(), "resource");
                transformerHandle.characters(four.toCharArray(), 0, four.length());
                transformerHandle.endElement("", "", STATIC_RESOURCE);
                // 添加根标签
                transformerHandle.endElement("", "", KDPKG + "s");
                transformerHandle.endDocument();
            } catch (Throwable t) {
                primaryError = t;
                throw t;
            } finally {
                if (fileOutputStream != null) {
                    if (primaryError != null) {
                        try {
                            fileOutputStream.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        fileOutputStream.close();
                    }
                }
            }
        } catch (TransformerConfigurationException | SAXException | IOException e) {
            // Transformer, SAX and IO failures become KDBizException with the message only.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Fresh id for a T_META_PACKAGEAPPVERSION row, one per app.
     */
    private static Object getLongId() {
        return DB.genLongId("T_META_PACKAGEAPPVERSION");
    }

    /**
     * Runs the app version insert batch against the basedata route.
     */
    private static void executeBatchMethod(String insertAppSql, List<Object[]> appSqlParameters) {
        DB.executeBatch(DBRoute.basedata, insertAppSql, appSqlParameters);
    }

    /**
     * 转换
     *
     * @param fileOutputStream 字节流
     */
    public static TransformerHandler getTransformerHandler(FileOutputStream fileOutputStream) throws TransformerConfigurationException {
        // Builds a SAX handler that streams XML events straight into the given stream as they
        // arrive.
        Result reultXml = new StreamResult(fileOutputStream);
        SAXTransformerFactory factory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
        // Secure processing and empty access lists keep the factory from fetching external DTDs or
        // stylesheets.
        factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
        Transformer transformer = factory.newTransformer();
        TransformerHandler transformerHandle = factory.newTransformerHandler();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, UTF_8);
        // The handler is ready once its result is set; callers open with startDocument and close
        // with endDocument so the output is complete.
        transformerHandle.setResult(reultXml);
        return transformerHandle;
    }


    /**
     * 创建不带属性元素
     *
     * @param transformerHandle 处理对象
     * @param attributesImple   属性对象
     * @param endLength         元素文本
     * @param elementName       元素名
     */
    public static void createElementWithoutAttribute(TransformerHandler transformerHandle, AttributesImpl attributesImple, String blankLength, String endLength, String elementName) throws SAXException {
        // blankLength is written as character data before the tag and endLength becomes the
        // element's text; e.g. (h, null, FOUR, "1.1", "ver") writes a newline, four spaces and a
        // ver element holding 1.1.
        AttributesImpl attriImple = null;
        // A null attribute set is replaced by an empty one; a given set is used as passed, which
        // is how createAppXML shares one set across many SqlScript elements.
        if (StringUtils.isBlank(attributesImple)) {
            attriImple = new AttributesImpl();
        } else {
            attriImple = attributesImple;
        }
        transformerHandle.characters(blankLength.toCharArray(), 0, blankLength.length());
        transformerHandle.startElement("", "", elementName, attriImple);
        // Blank text is skipped and the element is left empty, as with dependon in kdpkgs.xml.
        if (StringUtils.isNotBlank(endLength)) {
            transformerHandle.characters(endLength.toCharArray(), 0, endLength.length());
        }
        transformerHandle.endElement("", "", elementName);
    }

    /**
     * 创建带属性元素
     *
     * @param transformerHandle 处理对象
     * @param blankLength       开头缩进字符串
     * @param elementName       元素名
     * @param attributeName     属性名
     * @param attributeType     属性类型
     * @param attributeValue    属性值
     * @throws SAXException
     */
    public static void createElementWithAttribute(TransformerHandler transformerHandle, String blankLength, String endLength, String elementName, String attributeName, String attributeType, String attributeValue) throws SAXException {
        // Writes the indent, then one element with a single attribute and optional text;
        // kdpkgs.xml uses it for format with ver=1.1.
        AttributesImpl attriImple = new AttributesImpl();
        transformerHandle.characters(blankLength.toCharArray(), 0, blankLength.length());
        attriImple.addAttribute("", "", attributeName, attributeType, attributeValue);
        transformerHandle.startElement("", "", elementName, attriImple);
        if (StringUtils.isNotBlank(endLength)) {
            transformerHandle.characters(endLength.toCharArray(), 0, endLength.length());
        }
        transformerHandle.endElement("", "", elementName);
    }

    /**
     * 生成开发版产品版本
     */
    public static String getDevPorductVersion() {
        // The database version is the fallback when no industry version row exists for this ISV's
        // product number.
        String dbVersion = DBVersion.getVer();
        String productNumber;
        String isv = ISVService.getISVInfo().getId();
        productNumber = COSMIC_CUS + isv;
        // 通过工业版去查看系统版本
        SqlParameter[] sysProductParams = new SqlParameter[2];
        sysProductParams[0] = new SqlParameter(":FISV", 12, isv);
        sysProductParams[1] = new SqlParameter(":FPRODUCTNUMBER", 12, productNumber);
        String sysProductSql = "select FVERSION from t_bas_industry_version where FISV = ? and FPRODUCTNUMBER = ?";
        // A blank result means no row was found, and the database version is used instead.
        String sysProductVersion = DevportalUtil.selectSourceVersion(sysProductSql, (kd.bos.db.SqlParameter[]) (Object) sysProductParams, "");
        if (StringUtils.isBlank(sysProductVersion)) {
            sysProductVersion = dbVersion;
        }
        // The version must have at least two dot-separated parts with numeric major and minor;
        // fewer parts or non-numeric text throw.
        String[] sysProductInfo = sysProductVersion.split("\\.");
        String sysProductBig = sysProductInfo[0] + "." + sysProductInfo[1];
        // The major and minor parts are compared as numbers, major first. Only they decide whether
        // the system line has moved ahead of the packaged line.
        Integer sysProductBigVal = Integer.valueOf(sysProductInfo[0]);
        Integer sysProductMinorVal = Integer.valueOf(sysProductInfo[1]);
        String sysProductIter = sysProductInfo[sysProductInfo.length - 1];
        // 通过产品版本信息去查二开版本
        String devProductSql = "select FVERSION from t_meta_pkproductversion where FISV = ? and FPRODUCTNUMBER = ?";
        // Uses the same two parameters as the industry query; with no packaged version the system
        // version stands in, compares equal, and the system iteration is raised by one.
        String devProductVersion = DevportalUtil.selectSourceVersion(devProductSql, (kd.bos.db.SqlParameter[]) (Object) sysProductParams, "");
        if (StringUtils.isBlank(devProductVersion)) {
            devProductVersion = sysProductVersion;
        }
        String[] devProductInfo = devProductVersion.split("\\.");
        Integer devProductBigVal = Integer.valueOf(devProductInfo[0]);
        Integer devProductMinorVal = Integer.valueOf(devProductInfo[1]);
        String devProductIter = devProductInfo[devProductInfo.length - 1];
        // Worked example: system "5.0.12" and packaged "5.0.013" give 5.0 against 5.0; iteration 13
        // is not below 12, so the result is "5.0.014". If the system had moved to "6.0.3" (6 >
        // 5), the packaged iteration is dropped and the result is "6.0.004".
        if (sysProductBigVal > devProductBigVal
                || (sysProductBigVal.equals(devProductBigVal) && sysProductMinorVal > devProductMinorVal)) {
            int tempSysProductionIterVal = Integer.parseInt(sysProductIter);
            tempSysProductionIterVal++;
            devProductIter = String.valueOf(tempSysProductionIterVal);
        } else {
            if (StringUtils.isNotBlank(devProductIter) && Integer.parseInt(devProductIter) >= Integer.parseInt(sysProductIter)) {
                int tempdevProductIterVal = Integer.parseInt(devProductIter);
                tempdevProductIterVal++;
                devProductIter = String.valueOf(tempdevProductIterVal);
            } else {
                int tempSysProductionIterVal = Integer.parseInt(sysProductIter);
                tempSysProductionIterVal++;
                devProductIter = String.valueOf(tempSysProductionIterVal);
            }
        }
        String newPKIterVersion = "";
        // The iteration is zero-padded to three digits: 4 becomes 004, 21 becomes 021, and 1000
        // stays 1000.
        if (devProductIter.length() == 1) {
            newPKIterVersion = "00" + devProductIter;
        } else if (devProductIter.length() == 2) {
            newPKIterVersion = "0" + devProductIter;
        } else {
            newPKIterVersion = devProductIter;
        }
        // Major and minor always come from the system version.
        String newPkProductionVersion = sysProductBig + "." + newPKIterVersion;
        return newPkProductionVersion;
    }

    /**
     * 封装返回父节点数据
     *
     * @return 父节点数组
     */
    public static JSONArray getFirNodes() {
        JSONArray jsonArray = new JSONArray();
        // Eight rows of label, node id and number in the order CLOUD, APP, PAGE, SCRIPT, BILLTYPE,
        // CODERULE, SCHEMA, WORKBENCH; the returned array keeps this order.
        String[][] source = {
                {getCloudName(), CLOUD_ID, CLOUD_NUM},
                {getAppName(), APP_ID, APP_NUM},
                {getPageName(), PAGE_ID, PAGE_NUM},
                {getScriptName(), SCRIPT_ID, SCRIPT_NUM},
                {getBilltypeName(), BILLTYPE_ID, BILLTYPE_NUM},
                {getCoderuleName(), CODERULE_ID, CODERULE_NUM},
                {getSchemaName(), SCHEMA_ID, SCHEMA_NUM},
                {getWorkbenchName(), WORKBENCH_ID, WORKBENCH_NUM}
        };
        for (int i = 0; i < source.length; i++) {
            String sourceName = source[i][0];
            String sourceId = source[i][1];
            String sourceNum = source[i][2];
            JSONObject sourceObject = putObjToArr(sourceName, sourceId, sourceNum);
            jsonArray.add(sourceObject);
        }
        return jsonArray;
    }

    /**
     * 放入数据
     *
     * @param name 名称
     * @param id   id
     * @param num  编码
     * @return 节点对象
     */
    public static JSONObject putObjToArr(String name, String id, String num) {
        // Node object with keys name, id and number.
        JSONObject homeObject = new JSONObject();
        homeObject.put(SOURCE_NAME, name);
        homeObject.put(SOURCE_ID, id);
        homeObject.put(SOURCE_NUMBER, num);
        return homeObject;
    }

    /**
     * 将节点放到对应集合
     *
     * @param sourceList      父节点集合
     * @param selectNodeMap   子节点对象
     * @param bizParent       父节点
     * @param selectAppIdList 子节点集合
     * @param num             父节点按#分隔后取值的下标
     */
    public static void pushSourceToCollection(List<Map<String, Object>> sourceList, Map<String, Object> selectNodeMap, String bizParent, List<String> selectAppIdList, int num) {
        // The node is always added, even when already present; only the id list is kept free of
        // duplicates.
        sourceList.add(selectNodeMap);
        // num picks one '#'-separated part of bizParent, e.g. a#b with 0 gives a; an index past
        // the last part throws ArrayIndexOutOfBoundsException.
        String bizAppId = bizParent.split("#")[num];
        if (!selectAppIdList.contains(bizAppId)) {
            selectAppIdList.add(bizAppId);
        }
    }

    /**
     * 获取树结构子节点
     *
     * @param treeNode     根节点
     * @param treeNodeList 选择的节点id
     */
    public static void getTreeNodeChildren(TreeNode treeNode, List<String> treeNodeList) {
        // Pre-order walk: a node's id is added before its children's, so the list starts with the
        // given node; each tree level adds one call frame.
        String treeNodeId = treeNode.getId();
        treeNodeList.add(treeNodeId);
        List<TreeNode> childTreeNodeList = treeNode.getChildren();
        if (childTreeNodeList != null) {
            for (TreeNode childTreeNode : childTreeNodeList) {
                getTreeNodeChildren(childTreeNode, treeNodeList);
            }
        }
    }

    /**
     * For each main page id builds one PortalSchemeFile whose SQL first deletes the page's rows
     * and then re-inserts them as generated by PreInsDataScriptBuilder, with any XML data
     * collected into the file's XML map.
     */
    public static Map<Long, PortalSchemeFile> exportAppPageScheme(List<Long> mainPageIds) {
        Map<Long, PortalSchemeFile> portalSchemeFileMap = new HashMap<>(20);
        // Ids are unboxed, so a null element throws NullPointerException; a repeated id replaces
        // the earlier entry in the map.
        for (long mainPageId : mainPageIds) {
            StringBuilder sqlBuilder = new StringBuilder();
            // Deletes run child rows first: card config locale rows through a subquery, card
            // configs, layout locale rows, then the layout, each ended by ;\t\n; e.g. id 7 gives
            // DELETE FROM T_BAS_CARDCONFIG WHERE FMAINPAGEID = 7;.
            sqlBuilder.append("DELETE FROM T_BAS_CARDCONFIG_L WHERE FID IN (SELECT FID FROM T_BAS_CARDCONFIG WHERE FMAINPAGEID = ").append(String.valueOf(mainPageId)).append(");\t\n");
            sqlBuilder.append("DELETE FROM T_BAS_CARDCONFIG WHERE FMAINPAGEID = ").append(String.valueOf(mainPageId)).append(";\t\n");
            sqlBuilder.append("DELETE FROM T_BAS_MAINPAGELAYOUT_L WHERE FID = ").append(String.valueOf(mainPageId)).append(";\t\n");
            sqlBuilder.append("DELETE FROM T_BAS_MAINPAGELAYOUT WHERE FID = ").append(String.valueOf(mainPageId)).append(";\t\n");
            PortalSchemeFile portalSchemeFile = new PortalSchemeFile();
            // The name is wb_portal_scheme_<id>_<yyyyMMddHHmmss>.sql from the server clock, so two
            // exports of the same page within one second get the same name.
            portalSchemeFile.setFileName("wb_portal_scheme_" + mainPageId + "_" + (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date()) + ".sql");
            PreInsDataScriptBuilder builder3 = new PreInsDataScriptBuilder();
            Map<String, Object> map3 = new HashMap<>();
            String selectField3 = "FPKID, FID, FLOCALEID, FCARDTITLE, FCUSTOMNAME  ";
            StringBuilder whereField3 = new StringBuilder();
            whereField3.append("fid in (select fid from t_bas_cardconfig where fmainpageid = ").append(mainPageId).append(")");

            try {
                // Each of the four builder calls returns a map whose sql text is appended and
                // whose xml map, when present, is merged into the file's XML map, later keys
                // replacing earlier ones; inserts follow the order cardconfig_l, cardconfig,
                // mainpagelayout_l, mainpagelayout.
                map3.putAll(builder3.genInsertSQLScript(DBRoute.basedata, "t_bas_cardconfig_l",
                        selectField3, whereField3.toString(), null, null));
                if (StringUtils.isNotEmpty((String) map3.get("sql"))) {
                    sqlBuilder.append((String) map3.get("sql"));
                }

                if (map3.get("xml") != null) {
                    portalSchemeFile.getXmlMap().putAll((Map) map3.get("xml"));
                }
            } catch (Exception e) {
                // Any builder failure stops the whole export as KDBizException using the
                // KSQLEXP_PLUGIN_ERROR_S message.
                throw new KDBizException(e, BosErrorCode.bOS, new Object[]{String.format(KSQLEXP_PLUGIN_ERROR_S, e.getMessage())});
            }

            PreInsDataScriptBuilder builder2 = new PreInsDataScriptBuilder();
            Map<String, Object> map2 = new HashMap<>();
            String selectField2 = "FID, FUSERID, FTYPE, FCONFIG, FMAINPAGEID, FCARDID ";
            StringBuilder whereField2 = new StringBuilder();
            whereField2.append("FMAINPAGEID = ").append(mainPageId);

            try {
                map2.putAll(builder2.genInsertSQLScript(DBRoute.basedata, "t_bas_cardconfig",
                        selectField2, whereField2.toString(), null, null));
                if (StringUtils.isNotEmpty((String) map2.get("sql"))) {
                    // Card config inserts are rewritten in the map before being appended, so qing
                    // card configs go out in converted form.
                    processExportCardConfig(map2);
                    sqlBuilder.append((String) map2.get("sql"));
                }

                if (map2.get("xml") != null) {
                    portalSchemeFile.getXmlMap().putAll((Map) map2.get("xml"));
                }
            } catch (Exception e) {
                throw new KDBizException(e, BosErrorCode.bOS, new Object[]{String.format(KSQLEXP_PLUGIN_ERROR_S, e.getMessage())});
            }

            PreInsDataScriptBuilder builder1 = new PreInsDataScriptBuilder();
            Map<String, Object> map1 = new HashMap<>();
            String selectField1 = "FPKID, FID, FLOCALEID, FNAME ";
            StringBuilder whereField1 = new StringBuilder();
            whereField1.append("FID = ").append(mainPageId);

            try {
                map1.putAll(builder1.genInsertSQLScript(DBRoute.basedata, "t_bas_mainpagelayout_l", selectField1, whereField1.toString(), null, null));
                if (StringUtils.isNotEmpty((String) map1.get("sql"))) {
                    sqlBuilder.append((String)map1.get("sql"));
                }

                if (map1.get("xml") != null) {
                    portalSchemeFile.getXmlMap().putAll((Map<? extends String, ? extends StringWriter>)map1.get("xml"));
                }
            } catch (Exception e) {
                throw new KDBizException(e, BosErrorCode.bOS, new Object[]{String.format(KSQLEXP_PLUGIN_ERROR_S, e.getMessage())});
            }

            PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
            Map<String, Object> map = new HashMap<>();
            String tableName = "t_bas_mainpagelayout";
            String selectField = "FID, FUSERID, FTYPE, FBIZAPPID, FLAYOUT, FNUMBER, FENABLE, FCUSTOMABLE, FISMULTIORG, FISPRESET, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME, FDISABLERID, FDISABLETIME, FSCHEMETYPE,FFORMNUM ";
            StringBuilder whereField = new StringBuilder();
            whereField.append("FID = ").append(mainPageId);

            try {
                map.putAll(builder.genInsertSQLScript(DBRoute.basedata, tableName, selectField, whereField.toString(), null, null));
                if (StringUtils.isNotEmpty((String)map.get("sql"))) {
                    sqlBuilder.append((String)map.get("sql"));
                }

                if (map.get("xml") != null) {
                    portalSchemeFile.getXmlMap().putAll((Map<? extends String, ? extends StringWriter>)map.get("xml"));
                }
            } catch (Exception e) {
                throw new KDBizException(e, BosErrorCode.bOS, new Object[]{String.format(KSQLEXP_PLUGIN_ERROR_S, e.getMessage())});
            }

            // The finished script holds the deletes followed by every non-empty generated insert
            // block.
            portalSchemeFile.setSql(sqlBuilder.toString());
            portalSchemeFileMap.put(mainPageId, portalSchemeFile);
        }

        return portalSchemeFileMap;
    }

    /**
     * Passes the map to the qing card rewrite, which replaces its sql entry in place.
     */
    private static void processExportCardConfig(Map<String, Object> exportCardConfigSqlInfo) {
        processExportQingCardConfig(exportCardConfigSqlInfo);
    }

    private static void processExportQingCardConfig(Map<String, Object> exportCardConfigSqlInfo) {
        // Nothing is changed when the script is blank.
        String allSql = (String)exportCardConfigSqlInfo.get("sql");
        if (StringUtils.isBlank(allSql)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Pieces are cut at every ';'; blank pieces become \r\n and the others get their ';' back.
        // E.g. A;\t\nB;\t\n splits into A, \t\nB and \t\n and is rebuilt as A; then \t\nB; then
        // \r\n.
        String[] sqlArr = allSql.split(";");
        for (String curSql : sqlArr) {
            if (StringUtils.isBlank(curSql)) {
                sb.append("\r\n");
            } else {
                StringBuilder curSqlSb = new StringBuilder(curSql);
                // Only card config inserts that contain 'bos_card_qing' are changed: the JSON
                // between the first '{ and the last }' goes to the qing service and its reply
                // takes its place.
                if (curSql.contains("INSERT INTO t_bas_cardconfig") && curSql.contains("'bos_card_qing'")) {
                    int startIndex = curSql.indexOf("'{");
                    int endIndex = curSql.lastIndexOf("}'");
                    // startIndex sits on the opening quote and endIndex on the closing brace, so
                    // the range startIndex + 1 to endIndex + 1 covers the braces exactly; in X
                    // '{"a":1}' Y it is {"a":1}.
                    String configJsonStr = curSql.substring(startIndex + 1, endIndex + 1);
                    String resultStr = invokeBOSService(configJsonStr);
                    curSqlSb.replace(startIndex + 1, endIndex + 1, resultStr);
                }
                sb.append(curSqlSb).append(";");
            }
        }
        // The rebuilt text replaces sql in the caller's map, which exportAppPageScheme then
        // appends.
        exportCardConfigSqlInfo.put("sql", sb.toString());
    }

    private static String invokeBOSService(String configJsonStr) {
        // Dispatches to the qing app's QingService.switchHomepageCardIdToPath with the JSON text
        // and casts the reply to String.
        return (String) DispatchServiceHelper.invokeBOSService("qing", "QingService", "switchHomepageCardIdToPath", new Object[]{configJsonStr});
    }
}
