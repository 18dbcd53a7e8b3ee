/*
 * Runs the Jetifier processor over the AAR named by the first argument and writes the result to
 * the second path. With four arguments it then reads that output back and renames a package all
 * through it. rename walks the zip's entries in order: class files are rewritten with ASM's
 * ClassRemapper, nested jars are handled by a recursive call, XML files and R.txt get a text
 * replacement, and every other entry is copied unchanged. The new zip is built in memory and then
 * written over the output file as a whole.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Rewrites one support-library AAR to AndroidX: java -cp 'target/tools/*' build/Jetify.java in.aar out.aar [from.pkg to.pkg]
 * With a package pair, it then moves the AAR's classes, layouts and manifest package from one package to the other.
 */
public class Jetify {
    public static void main(String[] args) throws Exception {
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null);
        processor.transform2(Collections.singleton(new FileMapping(new File(args[0]), new File(args[1]))), true, true);
        if (args.length == 4) {
            File out = new File(args[1]);
            // The whole output AAR is loaded into memory, renamed, and written back to the same
            // path.
            byte[] renamed = rename(Files.readAllBytes(out.toPath()), args[2], args[3], true);
            Files.write(out.toPath(), renamed);
        }
    }

    /** Renames the package in every class, XML file and nested jar of a zip. */
    static byte[] rename(byte[] zip, String from, String to, boolean outer) throws Exception {
        String fromPath = from.replace('.', '/'), toPath = to.replace('.', '/');
        Remapper remapper = new Remapper() {
            @Override public String map(String name) {
                // A prefix only matches up to a slash, so a sibling package is left alone: with
                // from com.example and to org.sample, "com/example/ui/Main" becomes
                // "org/sample/ui/Main", but "com/examples/X" stays as it is.
                return name.startsWith(fromPath + "/") ? toPath + name.substring(fromPath.length()) : name;
            }
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)); ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Each entry is read in full before anything is written, because class files and
                // nested jars are transformed as whole byte arrays.
                byte[] data = in.readAllBytes();
                String name = e.getName();
                if (name.endsWith(".class")) {
                    // Flags 0 means frames and max stack are not recomputed. The existing values
                    // are copied as they are, which holds because renaming types does not change
                    // the code's shape.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(data).accept(new ClassRemapper(writer, remapper), 0);
                    data = writer.toByteArray();
                    // The entry path is renamed too, so it still matches its class:
                    // "com/example/R$id.class" loses its 6-character ".class", maps to
                    // "org/sample/R$id", and becomes "org/sample/R$id.class".
                    name = remapper.map(name.substring(0, name.length() - 6)) + ".class";
                } else if (name.endsWith(".jar")) {
                    data = rename(data, from, to, false);
                } else if (name.endsWith(".xml") || name.equals("R.txt")) {
                    // This replaces every occurrence of the dotted name as plain text, not only
                    // whole names. Slash-form names inside these files are not touched.
                    data = new String(data, StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8);
                }
                // A new entry is created from the name alone, so the original entry's time and
                // method are not carried over.
                out.putNextEntry(new ZipEntry(name));
                out.write(data);
                out.closeEntry();
            }
        }
        // This runs only after the try block has closed the ZipOutputStream, which writes the
        // zip's central directory. Reading the bytes inside the block would give an incomplete
        // archive.
        return bytes.toByteArray();
    }
}
