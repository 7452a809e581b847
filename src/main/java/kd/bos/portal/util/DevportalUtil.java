/*
 * Helpers for a developer-portal module. readXML turns an XML resource into a JSON array, and a
 * menu-tree helper hangs child nodes under leaf nodes. The zip helpers collect fixed files and
 * folders under a working directory and stream them into one archive. Each entry name is cut from
 * its absolute path at a marker such as "datamodel", "jar", "resource", "dm" or a caller-given
 * sign. Smaller helpers pick an app version, write pretty-printed JSON files, and run SQL on the
 * basedata route; file paths pass through checkFilePath before use.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlObject;
import kd.bos.db.SqlParameter;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.DBVersion;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SecurityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.DisCardUtil;
import kd.sdk.annotation.SdkInternal;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DevportalUtil {
	
	/**
	 * These names both build the paths that the patch zip collects and act as markers where zip
	 * entry names start.
	 */
	public static final String KDPKGS_XML = "kdpkgs.xml";
	public static final String ERROR_INFO_TXT = "errorInfo.txt";
	public static final String APP_INFO_XML = "appInfo.xml";
	public static final String RESOURCE = "resource";
	public static final String CUSTOM = "custom";
	public static final String UPLOADSOURCE = "uploadsource";
	public static final String JSON = ".json";
	private static Log logger = LogFactory.getLog(DevportalUtil.class);
	
	 public static final String ERROR = "ERROR";
	 
	 /**
	  * One level of indentation for formatJson: three spaces per nesting depth.
	  */
	 private static final String SPACE = "   ";
	/**
	 * 将xml转为json的经典函数
	 * @param xmlFileName xml文件名称
	 * @return JSONArray
	 */
	public static JSONArray readXML(String xmlFileName) {
		// Class.getResource resolves a relative name against this class's package and a name
		// starting with "/" from the classpath root; any DocumentException is rethrown as an
		// OrmException carrying its message.
		SAXReader reader = new SAXReader();
		URL xmlUrl = DevportalUtil.class.getResource(xmlFileName);
		Document doc;
		JSONArray jsonArray = new JSONArray();
		try {
			doc = reader.read(xmlUrl);
			Element rootElement = doc.getRootElement();
			jsonArray = getChildElements(rootElement);
		} catch (DocumentException e) {
			throw new OrmException("Deserialize.DocumentException", e.getMessage());
		}
		return jsonArray;
	}

	/**
	 * 获取xml内的数据并存放到json中
	 * @param parentElement parentElement
	 * @return JSONArray
	 */
	private static JSONArray getChildElements(Element parentElement) {
		// Each element child of the parent becomes one JSONObject, so the result has one object
		// per child element. Its own element children become keys: a single text-only node is
		// stored as a string, anything else becomes a nested array built by recursion. Two
		// children with the same name keep only the last one, because put replaces the earlier
		// value.
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < parentElement.nodeCount(); i++) {
			JSONObject map = new JSONObject();
				if(parentElement.getXPathResult(i) instanceof Element){
					Element element = (Element) parentElement.getXPathResult(i);
					for (int j = 0; j < element.nodeCount(); j++) {
						if(element.getXPathResult(j) instanceof Element){
							Element childElement = (Element) element.getXPathResult(j);
							if (childElement.nodeCount() > 1 || !childElement.isTextOnly()) {
								JSONArray childElements = getChildElements(childElement);
			                    map.put(childElement.getName(), childElements);
			                } else {
			                    map.put(childElement.getName(), childElement.getStringValue());
			                }
						}
					}
					jsonArray.add(map);
				}	
		}
		return jsonArray;
	}

	/** 检查当前用户权限 */
	public static boolean checkAppPermission(String appId) {
		// Throws NumberFormatException if the context user id is not numeric.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		Boolean isHasPermission = false;
		AppInfo app = AppMetadataCache.getAppInfo(appId);
		String bizAppId = null;
		boolean isAllUserApp = false;
		if (app != null) {
			isAllUserApp = app.isAllUserApp();
			bizAppId = app.getId();
		}
		// An app visible to all users passes without a lookup. When the app is not in the metadata
		// cache, isAllUserApp stays false and a null bizAppId goes to the permission check.
		if (isAllUserApp) {
			isHasPermission = true;
		}else {
			isHasPermission = PermissionServiceHelper.checkUserBizApp(userId, bizAppId);
		}
		return isHasPermission;
	}

	/**
	 * @param pnode
	 *            标准节点对象(非分组节点)
	 * @param childNode
	 *            子节点
	 */
	@SdkInternal
	public static TreeMenuNode buildNode(TreeMenuNode pnode, List<TreeMenuNode> childNode) {
		// The leaf map is built once, before any child is attached. So a child can only land under
		// a node that was a leaf in the original tree, and not under another child added in this
		// loop; a child with no matching parent id is dropped.
		Map<String, TreeMenuNode> leafNodeMap = new HashMap<String, TreeMenuNode>();
		getLeafNodes(leafNodeMap, pnode);
		for (int i = 0; i < childNode.size(); i++) {
			TreeMenuNode cnode = (TreeMenuNode) childNode.get(i);
			String parentID = cnode.getParentid();
			if (leafNodeMap.containsKey(parentID)) {
				TreeMenuNode parNode = leafNodeMap.get(parentID);
				// Appending at the current child count keeps the input order, e.g. a parent with 2
				// children gets the next one at index 2.
				int seq = 0;
				if (parNode.getChildren() != null) {
					seq = parNode.getChildren().size();
				}
				parNode.addChild(seq, cnode);
			}
		}

		return pnode;
	}

	public static void getLeafNodes(Map<String, TreeMenuNode> map, TreeMenuNode node) {
		// Only a node whose children list is null counts as a leaf; a node with an empty list is
		// walked and adds nothing. Leaves with the same id overwrite one another in the map.
		if (node.getChildren() != null) {
			Iterator<TreeMenuNode> it = node.getChildren().iterator();
			while (it.hasNext()) {
				TreeMenuNode childNode = (TreeMenuNode) it.next();
				getLeafNodes(map, childNode);
			}
		} else {
			map.put(node.getId(), node);
		}
	}

	/** 递归路径下子目录 */
	public static List<String> recursiveFiles(String path, List<String> fileList) {
		path = checkFilePath(path);
        File file = new File(path);
        File[] files = file.listFiles();
        // Nested calls ignore this return value and add straight into fileList. Only at the top
        // level does an empty or missing directory return an immutable empty list instead of the
        // caller's list.
        if(files==null || files.length == 0){
            return Collections.emptyList();
        }
        for (File f : files) {
            if(f.isDirectory()){
                recursiveFiles(f.getAbsolutePath(), fileList);
            }else if(f.isFile()){
                fileList.add(f.getAbsolutePath());
            }
        }
		return fileList;
	}
	
	/** 补丁生成压缩包方法
	 * 先压缩补丁中的xml及以下文件，然后压缩以下的zip **/
	public static void zipFiles(List<String> zipNames, String zipPath, String defaultAppPackageName) {
        // Candidates are added in a fixed order: kdpkgs.xml, errorInfo.txt, appInfo.xml,
        // dm/<name>.zip for each name, then the jar, resource/custom and resource/uploadsource
        // folders; missing ones are skipped.
        JSONArray files = new JSONArray();
        
        String packageXML = zipPath+File.separator+KDPKGS_XML;
        File packageXMLFile = new File(SecurityUtils.normalize(packageXML));
        if(packageXMLFile.exists()) {
        	files.add(packageXML);
        }
        String errorLog = zipPath+File.separator+ERROR_INFO_TXT;
        File errorLogFile = new File(SecurityUtils.normalize(errorLog));
        if(errorLogFile.exists()) {
        	files.add(errorLog);
        }
        String appInfo = zipPath+File.separator+APP_INFO_XML;
        File appInfoFile = new File(SecurityUtils.normalize(appInfo));
        if(appInfoFile.exists()) {
        	files.add(appInfo);
        }
        for(String zipName : zipNames) {
        	String zipAppPath = zipPath+File.separator+"dm"+File.separator+zipName+".zip";
        	File zipAppFile = new File(SecurityUtils.normalize(zipAppPath));
            if(zipAppFile.exists()) {
            	files.add(zipAppPath);
            }
        }
        String libPath = zipPath+File.separator+"jar";
        File libFile = new File(SecurityUtils.normalize(libPath));
        if(libFile.exists()) {
        	files.add(libPath);
        }
        String customResourcePath = zipPath+File.separator+RESOURCE+File.separator+CUSTOM;
        File customResourceFile = new File(SecurityUtils.normalize(customResourcePath));
        if(customResourceFile.exists()) {
        	files.add(customResourcePath);
        }
        String staticResourcePath = zipPath+File.separator+RESOURCE+File.separator+UPLOADSOURCE;
        File staticResourceFile = new File(SecurityUtils.normalize(staticResourcePath));
        if(staticResourceFile.exists()) {
        	files.add(staticResourcePath);
        }
        
        // The archive is written to zipPath/<defaultAppPackageName>.zip, and any IOException from
        // opening or closing it is rethrown unchecked.
        File zipFile = new File(SecurityUtils.normalize(zipPath +File.separator+defaultAppPackageName + ".zip"));
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))){
        	// 调用函数   
            zipPatchFile(files, out, zipNames);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

	/** 压缩方法 */
	public static void zipFiles(String zipName, String localPath, List<File> fileList) {
		JSONArray files = new JSONArray();
		// The metadata folder under localPath is included when it exists, followed by each file
		// given, and all of it is written with an empty pathSign.
		String MetadataPath = localPath+File.separator+"metadata";
		MetadataPath = checkFilePath(MetadataPath);
		File MetadataFile = new File(MetadataPath);
		if(MetadataFile.exists()) {
			files.add(MetadataPath);
		}
		if (fileList != null && fileList.size() > 0) {
			for(File file : fileList) {
				files.add(file.getAbsolutePath());
			}
		}
		String checkLocalPathZip = checkFilePath(localPath + File.separator + zipName+".zip");
        File zipFile = new File(checkLocalPathZip);
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))){
        	// 调用函数   
            zipFile(files, out, "");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
	/**
	 * @param files 文件数组
	 * kdpkg补丁中按照datamodel只能加一个kind文件夹的一层压缩(datamodel文件夹下没有jar包只有kind文件夹)，因此对datamodel和jar的处理是不同的
	 */
	public static void zipFile(JSONArray files, ZipOutputStream out, String pathSign) {
		// A directory is expanded into its entries and handled by recursion with the same
		// pathSign. A file is stored only when one of the rules below finds a start index t;
		// otherwise it is left out of the archive.
		for (int i = 0; i < files.size(); i++) {
            File file = new File(DevportalUtil.checkFilePath((String)files.get(i)));
            // 判断压缩对象是不是文件夹
            if (file.isDirectory()) {
            	// 得到文件夹下的所有文件
                File[] listFiles = file.listFiles();
                JSONArray tempFiles = new JSONArray();
                for (File tempFile : listFiles) {
                	tempFiles.add(tempFile.getAbsolutePath());
				}
                // 每个文件递归遍历
                zipFile(tempFiles, out, pathSign);
            } else {
                String path = file.getAbsolutePath();
                String fileName = file.getName();
                int t = -1;
                // Later rules override earlier ones. A .zip under a "jar" folder whose own name
                // lacks "jar" starts at "jar", and with no pathSign a .zip under custom or
                // uploadsource starts at "resource".
                if(path.contains("datamodel")) {
                	t = path.indexOf("datamodel");
                }
                // zip包方式
                if(path.contains("jar") && path.endsWith(".zip") && !fileName.contains("jar")) {
                	t = path.indexOf("jar");
                }
                if(StringUtils.isNotBlank(pathSign)) {
                	// With a pathSign, non-JSON files matching it start at "webapp", giving -1 and
                	// no entry when the path has no "webapp". JSON files start just after the
                	// sign: "/w/sign/a.json" with sign "sign" becomes entry "a.json".
                	if (path.contains(pathSign) && !path.contains(JSON)) {
                		t = path.indexOf("webapp");
					} else if(path.contains(JSON)){
						t = path.indexOf(pathSign);
					}
				} else if ((path.contains(CUSTOM) || path.contains(UPLOADSOURCE)) && path.endsWith(".zip") && !fileName.contains(CUSTOM) && !fileName.contains(UPLOADSOURCE)) {
					t = path.indexOf(RESOURCE);
				}
                if (t != -1) {
                	// 判断文件名
                	if (path.endsWith(JSON) && StringUtils.isNotBlank(pathSign)) {
						path = path.substring(t + pathSign.length() + 1, path.length());
					} else {
						path = path.substring(t, path.length());
					}
                	// 将反斜杠统一替换为正斜杠
                	if(path.contains("\\")) {
                		// Zip entry names use forward slashes, so Windows separators are
                		// rewritten.
                		path = path.replace("\\", "/");
                	}
                	// 创建压缩文件流
                	try(BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
                		ZipEntry entry = new ZipEntry(path);
                		entry.setMethod(ZipEntry.DEFLATED);
                		out.putNextEntry(entry);
                		int n = 0;
                		// 压缩文件流的大小
                		byte[] buf = new byte[1024];
                		while ((n = in.read(buf)) != -1) {
                			out.write(buf, 0, n);
                		}
                		// 结束
                		out.closeEntry();
                	} catch (Exception exception) {
                		// Any read or write failure aborts the whole archive with a KDBizException
                		// that keeps only the message.
                		throw new KDBizException(exception.getMessage());
                	}
                }
            }
        }
	}
	
	private static void zipPatchFile(JSONArray files, ZipOutputStream out, List<String> zipNames) {
		for (int i = 0; i < files.size(); i++) {
            File file = new File(DevportalUtil.checkFilePath((String)files.get(i)));
            // 判断压缩对象是不是文件夹
            if (file.isDirectory()) {
            	// 得到文件夹下的所有文件
                File[] listFiles = file.listFiles();
                JSONArray tempFiles = new JSONArray();
                for (File tempFile : listFiles) {
                	tempFiles.add(tempFile.getAbsolutePath());
				}
                // 每个文件递归遍历
                zipFile(tempFiles, out, "");
            } else {
                String path = file.getAbsolutePath();
                int t = -1;
                // The three fixed files are stored at the archive root under their plain names.
                if(path.contains(KDPKGS_XML)) {
                	t = path.indexOf(KDPKGS_XML);
                }
                if(path.contains(ERROR_INFO_TXT)) {
                	t = path.indexOf(ERROR_INFO_TXT);
                }
                if(path.contains(APP_INFO_XML)) {
                	t = path.indexOf(APP_INFO_XML);
                }
                if(path.endsWith(".zip")) {
                	for(String zipName : zipNames) {
                		if (path.endsWith(zipName+".zip")) {
                        	t = path.indexOf(zipName+".zip");
						}
                	}
                }
                if (t != -1) {
                	// 判断文件名，zip包保留"dm"目录前缀
                	if (path.endsWith(".zip")) {
						// Backing up three characters keeps the "dm" folder and its separator:
						// "/p/dm/app.zip" has "app.zip" at index 6, so the entry is "dm/app.zip".
						path = path.substring(t-3, path.length());
					} else {
						path = path.substring(t, path.length());
					}
                	// 创建压缩文件流
                	try(BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
                		ZipEntry entry = new ZipEntry(path);
                		entry.setMethod(ZipEntry.DEFLATED);
                		out.putNextEntry(entry);
                		int n = 0;
                		// 压缩文件流的大小
                		byte[] buf = new byte[1024];
                		while ((n = in.read(buf)) != -1) {
                			out.write(buf, 0, n);
                		}
                		// 结束
                		out.closeEntry();
                	} catch (Exception exception) {
                		throw new KDBizException(exception.getMessage());
                	}
                }
            }
        }
	}
	
	/**
	 * 根据用户勾选应用获取版本号
	 * @param appNum
	 * @return
	 */
	public static String getAppVerion(String appNum) {
		// The platform version is the default. An app number found in bos_devportal_bizapp clears
		// it to blank, and a non-blank app-specific version replaces either value.
		String version = DBVersion.getVer();
		if (StringUtils.isNotBlank(appNum)) {
			QFilter filter = new QFilter("number", "=", appNum);
			Boolean bizApp = QueryServiceHelper.exists("bos_devportal_bizapp", new QFilter[] { filter });
			if (bizApp) {
				version = "";
			}
			String appVer = DBVersion.getAppVer(appNum);
			if (StringUtils.isNotBlank(appVer)) {
				version = appVer;
			}
		}
		return version;
	}
	
	/**
	 * 创建json文件
	 * @param jsonString
	 * @param filePath
	 * @param fileName
	 * @return
	 */
	public static boolean createJsonFile(String jsonString, String filePath, String fileName) {
		// 标记文件生成是否成功
		boolean flag = true;
		// 拼接文件完整路径
		String fullPath = filePath + File.separator + fileName + JSON;
		OutputStreamWriter write = null;
		try {
			// 生成json格式文件
			File file = new File(DevportalUtil.checkFilePath(fullPath));
			// 保证创建一个新文件
			if (!file.getParentFile().exists()) { 
				// 如果父目录不存在，创建父目录
				file.getParentFile().mkdirs();
			}
			// An existing file is deleted and recreated, so the new content replaces it fully; the
			// result of delete and createNewFile does not change the flow.
			if (file.exists()) { 
				// 如果已存在,删除旧文件
				boolean deleteFlag = file.delete();
				if(deleteFlag) {
					DisCardUtil.discard();
				}
			}
			boolean createNewFileFlag = file.createNewFile();
			if(createNewFileFlag) {
				DisCardUtil.discard();
			}
			// 格式化json字符串
			jsonString = formatJson(jsonString);
			// 将格式化后的字符串写入文件
			write = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			write.write(jsonString);
			write.flush();
		} catch (Exception e) {
			// Any failure, including formatting or encoding errors, is reported only as false; the
			// writer is still closed in finally.
			flag = false;
		} finally {
    		// 关流
    		if(write != null) {
    			DisCardUtil.discard();
    			try {
    				write.close();
    			} catch (Exception e) {
    				// ignore
    				DisCardUtil.discard();
				}
    		}
        }
		return flag;
	}
	

	/**
	 * 格式化json数据
	 * @param json
	 * @return
	 */
	public static String formatJson(String json) {
		// A single pass with a depth counter. Brackets inside string literals are copied
		// untouched, and an escaped character is copied with its backslash so an escaped quote
		// does not end the string. Commas get no line break, so "[1,2]" becomes "[", a new line
		// with "   1,2", then "]" on its own line.
		StringBuilder result = new StringBuilder();
			int len = json.length();
			int number = 0;
			char key = 0;
			boolean inString = false;

			for (int i = 0; i < len; i++) {
				key = json.charAt(i);
				if (inString) {
					result.append(key);
					if (key == '\\' && i + 1 < len) {
						result.append(json.charAt(++i));
					} else if (key == '"') {
						inString = false;
					}
					continue;
				}
				if (key == '"') {
					inString = true;
				}
				if ((key == '[') || (key == '{')) {
					// 遇到{或者是 [
					// 1.在]或者} 前换行
					// 2.本行字符数变化
					// 3.写入字符
					// 4.换行
					// 5.换行后加相同的字符数
					if ((i - 1 > 0) && (json.charAt(i - 1) == ':')) {
						result.append('\n');
						result.append(indent(number));
					}
					result.append(key);
					result.append('\n');
					number++;
					result.append(indent(number));
					continue;
				}
				if (key == ']' || (key == '}')) {
					//遇到[或者是 ] 
					// 1.添加换行
					// 2.本行字符数变化
					// 3.添加相应数量字符
					// 4.添加自己
					// 5.判断逗号，不是则换行
					result.append('\n');
					// The depth is not guarded: unbalanced input can make it negative, and indent
					// then returns an empty string.
					number--;
					result.append(indent(number));
					result.append(key);
					// No newline is added before a following comma, so "}," stays together on one
					// line.
					if ((i + 1 < len) && (json.charAt(i + 1) != ','))
						result.append('\n');
					continue;
				}
				result.append(key);
			}
		return result.toString();
	}

	private static String indent(int number) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < number; i++) {
			result.append(SPACE);
		}
		return result.toString();
	}
	
	 /**
     * 创建kd_version数据
     * @param sqlList
     */
    public static void insertDevVersion(List<String> sqlList) {
    	List<SqlObject> list = new ArrayList<>();
    	// Each statement becomes its own SqlObject with no parameters and is run one by one, in
    	// list order, on the basedata route; there is no batch.
    	sqlList.forEach(sql->{list.add(new SqlObject(sql,null));});
        if (list.size() > 0) {
            for (SqlObject sqlObject : list) {
                DevportalUtil.executeSQL(sqlObject);
            }
        }
    }

    private static void executeSQL(SqlObject sqlObject) {
        DB.execute(DBRoute.basedata, sqlObject.getSql(), null);
    }
	/**
	 * @param sql
	 * @param params
	 * @param defaultVal
	 * @return
	 */
	public static String selectSourceVersion(String sql, SqlParameter[] params, String defaultVal) {
		// Returns the first column of the first row as a string, or defaultVal when the query
		// yields no rows.
		return DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet resultSet) throws SQLException {
                if (resultSet.next()) {
                    return resultSet.getString(1);
                }
                return defaultVal;
            }
        });
	}
	
	public static String checkFilePath(String filePath) {
		// Every occurrence of the exact sequence "../" becomes "#" and nothing else changes, e.g.
		// "a/../b" becomes "a/#b".
		filePath = filePath.replace("../","#");
		return filePath;
	}

}
