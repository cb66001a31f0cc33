/*
 * Reads one YAML file into a new instance of the given class. The reader is always closed, and
 * close failures are printed, while a missing file or bad YAML is thrown to the caller.
 */
package lab.mars.sim.core.util;

import com.esotericsoftware.yamlbeans.YamlException;
import com.esotericsoftware.yamlbeans.YamlReader;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class YamlParser {

    public static <T> T loadYAML(String filePath, Class<T> clz) throws FileNotFoundException, YamlException {
        YamlReader reader = new YamlReader(new FileReader(filePath));
        try {
            return reader.read(clz);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
