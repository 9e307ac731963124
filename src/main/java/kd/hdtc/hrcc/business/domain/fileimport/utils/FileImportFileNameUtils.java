/*
 * Parses uploaded file names: it strips the suffix, splits the name on a caller-given delimiter,
 * checks the segment count, and maps segments onto named keys. buildMapByKey ties these steps
 * together. It stores the first segment under SPACIAL_IDE, the following segments under the
 * caller's keys in insertion order, and a rebuilt name under VALIDATE_NAME.
 */
package kd.hdtc.hrcc.business.domain.fileimport.utils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

public class FileImportFileNameUtils {

    /**
     * Map keys written by buildMapByKey, which callers use to read the parsed parts back.
     */
    public static final String SPACIAL_IDE = "spacialIde";
    public static final String VALIDATE_NAME = "validate_name";

    /**
     * 获取上传文件去suffix的文件名
     *
     * @param fullFileName 系统文件名
     * @return String 不带后缀的文件名
     */
    public static String getFilePrefixName(String fullFileName) {
        if (StringUtils.isEmpty(fullFileName)) {
            return "";
        }
        // Cuts at the last dot, so a.b.jpg gives a.b; a name without a dot is returned whole.
        int idx = fullFileName.lastIndexOf(".");
        if (idx < 0) {
            return fullFileName;
        }
        return fullFileName.substring(0, fullFileName.lastIndexOf("."));
    }

    /**
     * 按照parameter的规则将文件名拆分
     */
    public static String[] splitFileNameByComma(String fileName, String defFileComma) {
        if (StringUtils.isEmpty(fileName)) {
            return null;
        }
        // String.split treats defFileComma as a regular expression and drops trailing empty
        // segments.
        return fileName.split(defFileComma);
    }

    /**
     * 校验文件名格式：拆分后的段数为length或length+1
     */
    public static boolean validateFileNameByLength(String fileName, int length, String defFileComma) {
        if (StringUtils.isEmpty(fileName)) {
            return false;
        }
        // The count includes any suffix, since the name is split as given.
        return fileName.split(defFileComma).length == length ||
                fileName.split(defFileComma).length == length + 1;
    }

    /**
     * 按照规则建立内联map
     * 1.若文件名不符合拆分后数目，并不报错抛出，而是返回null
     **/
    public static Map<String, String> buildMapByKey(String fileName, LinkedHashSet<String> keyHashSet,
                                                    String defFileComma) {
        // The full name must split into keys+2 or keys+3 segments: one leading identifier, one per
        // key, and one or two more.
        if (StringUtils.isEmpty(fileName) || CollectionUtils.isEmpty(keyHashSet) || !
                FileImportFileNameUtils.validateFileNameByLength(fileName,
                        keyHashSet.size() + 2, defFileComma)) {
            return null;
        }
        //获取后缀
        String suffix = FileUtils.getFileSuffix(fileName);
        //去除后缀
        int dotIndex = StringUtils.lastIndexOfIgnoreCase(fileName, ".");
        // A dot at index 0 is not treated as a suffix separator.
        if (dotIndex > 0) {
            fileName = fileName.substring(0, dotIndex);
        }

        //文件名转化为数组
        String[] nameArr = splitFileNameByComma(fileName, defFileComma);
        if (nameArr == null) {
            return new HashMap<>();
        }
        // Empty segments just before the suffix are dropped by the split, so the name without its
        // suffix can hold fewer segments than the identifier and the keys need.
        if (nameArr.length <= keyHashSet.size()) {
            return null;
        }
        AtomicInteger delC = new AtomicInteger();
        Map<String, String> map = new HashMap<>(keyHashSet.size() + 1);
        // delC walks nameArr, with index 0 as the identifier and then one index per key; after the
        // loop it equals keys+1.
        map.put(SPACIAL_IDE, nameArr[delC.getAndIncrement()]);
        keyHashSet.forEach(data -> {
            map.put(data, nameArr[delC.getAndIncrement()]);
        });
        // Example: keys {a,b}, delimiter _, file X_Y_Z_W.jpg gives identifier X, a=Y, b=Z. delC=3
        // equals 4-1, so VALIDATE_NAME is XYZ plus a dot and the suffix from
        // FileUtils.getFileSuffix. With one more segment, the suffixless name is stored instead.
        if (delC.get() == nameArr.length - 1) {
            StringBuilder trueValidateName = new StringBuilder();
            for (int index = 0; index < nameArr.length - 1; index++) {
                trueValidateName.append(nameArr[index]);
            }
            // 添加后缀
            trueValidateName.append(".").append(suffix);
            map.put(VALIDATE_NAME, trueValidateName.toString());
        } else {
            map.put(VALIDATE_NAME, fileName);
        }
        return map;
    }
}
