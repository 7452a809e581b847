package kd.bos.upgradeservice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.util.DisCardUtil;

/**
 * 获取资源文件内容的工具类
 */
public class UpgradeFileUtils {
    /**
     * Reads a classpath resource as UTF-8. A missing resource throws inside the
     * try and gives an empty list. A read error returns the lines read so far. The result is never
     * null and can be modified; callers remove the header line from it.
     */
    public static List<String> getDataFromResFile(String resFile) {
        List<String> dataList = new ArrayList<>();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(
                    UpgradeFileUtils.class.getClassLoader().getResourceAsStream(resFile)), StandardCharsets.UTF_8));
            String str;
            while ((str = bufferedReader.readLine()) != null) {
                dataList.add(str);
            }
        } catch (Exception e) {
            // 文件不存在或读取失败时直接返回已读取的内容
            return dataList;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    // A failure to close the reader is ignored.
                    DisCardUtil.discard();
                }
            }
        }
        return dataList;
    }
}
