/*
 * Static helpers that read and write whole files as UTF-8 text by path, plus a null-or-empty
 * check.
 */
package com.zallador.apigateway.tools.docker;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/// Static utilities to do some well known things
public final class Utils {
    private Utils() {
		// Throwing here also blocks instantiation through reflection.
		throw new IllegalStateException(); 
	}

    static List<String> readAllLines(String path) throws IOException {
        return Files.readAllLines(Paths.get(path), Constants.UTF8);
    }

    static String readAsString(String path) throws IOException {
		byte[] text = Files.readAllBytes(Paths.get(path));
		return new String(text, 0, text.length, Constants.UTF8);
    }
    
    /**
     * Each line is followed by '\n', so output uses LF endings and ends with a newline; an
     * existing file is truncated.
     */
    static void writeToFile(List<String> lines, String path) throws IOException {
        try(Writer fw = Files.newBufferedWriter(Paths.get(path), Constants.UTF8)){
            for(String line : lines) {
                fw.write(line);
                fw.write('\n');
            }
        }
    }

    /*
    * check if cs is empty (null or length 0)
    */
   static boolean isEmpty(CharSequence cs) { 
       return cs == null || cs.length() == 0; 
   } 
}
