/*
 * Reads a pck file as CP1251 text and turns each line into tokens: the first picks a PckType, and
 * the second is a class id. Lines that share a class id merge into one PckObject, which the
 * matching PckType fills, so the map holds one entry per class id. The static parsePck takes lines
 * directly, while the instance form reads them from the constructor's file.
 */
package org.apache.ddlutils.pck;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Парсинг pck-файла
 */
public class ParsePckFile {
    private final static Logger logger = LogManager.getLogger(ParsePckFile.class);
    private File pckFile = null;

    public ParsePckFile(File pckFile) {
        this.pckFile = pckFile;
    }

    public Map<String, PckObject> parsePck() {
        return parsePck(getStringPckFile());
    }

    public static Map<String, PckObject> parsePck(List<String> fileString) {
        Map <String, PckObject> map = new HashedMap();
        
        for (String string : fileString) {
            
            // удаляем комментарий в строке, если он есть
            String comment = string.indexOf('\'') < 0 ? null 
                             : string.substring(string.indexOf('\'') + 1);
            // Everything from the first apostrophe on is cut. For "TYPE CLS 'note" the comment is
            // "note", so the line keeps its first 14-4-1 = 9 characters, "TYPE CLS ".
            if (comment != null) {
                string = string.substring(0, string.length() - comment.length() - 1);
            }
            
            string = string.toUpperCase();
            
            // разбиваем на параметры
            String[] splittedLine = trim(string.replace("\t", " ").split(" "));
            
            // A line needs at least a type and a class id, so blank or one-token lines are
            // skipped.
            if (splittedLine.length < 2) {
                continue;
            }
            
            String type = splittedLine[0];
            PckType objType = PckType.findObjectType(type); // тип строки
            
            if (objType == null) {
                continue;
            }
            
            String classId = splittedLine[1];
            PckObject pckTbp;
            
            // добавляем строку в PckObject
            if (!map.containsKey(classId)) {
                pckTbp = new PckObject(classId);
                map.put(classId, pckTbp);
            } else {
                pckTbp = map.get(classId);
            }
            
            objType.addParams(splittedLine, pckTbp);
        }
        
        return map;
    }

    /**
     * Чтение pck-файла
     */
    private List<String> getStringPckFile() {
        List<String> data = new ArrayList<>();
        // A missing file or a read error gives an empty list, so parsePck then returns an empty
        // map.
        if (pckFile.exists()) {
            try {
                data.addAll(Files.readAllLines(pckFile.toPath(), Charset.forName("CP1251")));
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }
        
        return data;
    }
    
    /**
     * Drops the empty strings that split leaves between repeated spaces; for example, "ATTR  X"
     * splits to ATTR, "", X.
     */
    private static String[] trim(String[] split) {
        for (String string : split) {
            if (string.isEmpty()) {
                split = (String[]) ArrayUtils.removeElement(split, string);
            }
        }
        return split;
    }
}
