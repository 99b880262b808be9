/*
 * Builds a class folder from a folder of Android libraries. main walks every .aar there, copies
 * its classes.jar content into the class folder, and writes R.java sources into an r-sources
 * folder beside the AARs. One AarLibraries instance serves every AAR, so its three maps give a
 * resource name the same id in every R class. The ids depend on the order the directory stream
 * returns the AARs and the order of lines in each R.txt. When all AARs are read, javac compiles
 * the R sources into the same class folder.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Build helper, run by the JDK from pom.xml: Maven puts no AAR on a class path, so this unpacks
 * each AAR's classes.jar into the output folder and writes each AAR's R class from its R.txt.
 * As in an app's merged R, one resource name gets one id in the application range (0x7f), shared
 * by every library that declares it; styleable arrays point at those ids.
 *
 * Usage: java AarLibraries.java AAR_DIR CLASSES_DIR
 */
public class AarLibraries {
    /**
     * Takes the manifest's package attribute; that package names the R class and its folder.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    /**
     * Type name to a 1-based index, given in first-seen order; it becomes the id's type byte.
     */
    private final Map<String, Integer> typeIndex = new HashMap<>();
    /**
     * Names counted so far per type; the count before an increment is the next name's entry
     * number.
     */
    private final Map<String, Integer> typeCount = new HashMap<>();
    /**
     * Keyed "type/name", so a name declared by several libraries is numbered once.
     */
    private final Map<String, Integer> ids = new HashMap<>();

    public static void main(String[] args) throws IOException {
        Path aars = Paths.get(args[0]);
        Path classes = Paths.get(args[1]);
        // R sources go under the AAR folder, not the class folder, so only their compiled classes
        // reach the class path.
        Path sources = aars.resolve("r-sources");
        Files.createDirectories(classes);
        List<String> rFiles = new ArrayList<>();
        AarLibraries libraries = new AarLibraries();
        try (DirectoryStream<Path> list = Files.newDirectoryStream(aars, "*.aar")) {
            for (Path aar : list) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    ZipEntry jar = zip.getEntry("classes.jar");
                    // Later AARs overwrite same-named entries written by earlier ones.
                    if (jar != null) unpack(zip.getInputStream(jar), classes);
                    ZipEntry rTxt = zip.getEntry("R.txt");
                    // A missing manifest reads as an empty string, so the match below fails.
                    String manifest = read(zip, zip.getEntry("AndroidManifest.xml"));
                    Matcher m = PACKAGE.matcher(manifest);
                    // An AAR without R.txt or a package attribute still gets its classes copied,
                    // but no R class.
                    if (rTxt == null || !m.find()) continue;
                    String rText = read(zip, rTxt);
                    if (rText.isBlank()) continue;
                    // For package a.b the file is r-sources/a/b/R.java.
                    Path file = sources.resolve(m.group(1).replace('.', '/')).resolve("R.java");
                    Files.createDirectories(file.getParent());
                    Files.writeString(file, libraries.rClass(m.group(1), rText));
                    rFiles.add(file.toString());
                }
            }
        }
        // With no R sources javac is not started at all.
        if (rFiles.isEmpty()) return;
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // Output goes to the class folder so the R classes sit beside the unpacked library
        // classes.
        List<String> javacArgs = new ArrayList<>(List.of("-nowarn", "-d", classes.toString()));
        javacArgs.addAll(rFiles);
        if (javac.run(null, null, null, javacArgs.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed on the R classes");
        }
    }

    private static void unpack(InputStream jar, Path classes) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Directories come from createDirectories below; jar META-INF entries are not
                // copied.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path out = classes.resolve(e.getName()).normalize();
                // normalize resolves ".." segments, so an entry whose path would land outside the
                // class folder is skipped.
                if (!out.startsWith(classes)) continue;
                Files.createDirectories(out.getParent());
                Files.write(out, in.readAllBytes());
            }
        }
    }

    private static String read(ZipFile zip, ZipEntry entry) throws IOException {
        // A missing entry reads as an empty string.
        if (entry == null) return "";
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Example with a fresh instance: idOf("anim","a") gives 0x7f010000, idOf("anim","b") gives
     * 0x7f010001, idOf("attr","c") gives 0x7f020000, and idOf("anim","a") again returns 0x7f010000
     * from ids.
     */
    private int idOf(String type, String name) {
        return ids.computeIfAbsent(type + "/" + name, k -> {
            int t = typeIndex.computeIfAbsent(type, x -> typeIndex.size() + 1);
            int inType = typeCount.merge(type, 1, Integer::sum) - 1;
            return 0x7f000000 | (t << 16) | inType;
        });
    }

    /** R.txt lines: "int TYPE NAME 0xID", "int[] styleable NAME { 0x..., ... }", "int styleable NAME_attr N". */
    private String rClass(String pkg, String rText) {
        // First pass maps each attr's R.txt id back to its name, so styleable arrays can be
        // renumbered in the second pass.
        Map<Integer, String> attrsById = new HashMap<>();
        Map<String, StringBuilder> types = new LinkedHashMap<>();
        for (String line : rText.split("\n")) {
            // A limit of 4 keeps an array's whole "{ ... }" list in p[3].
            String[] p = line.trim().split(" ", 4);
            if (p.length == 4 && p[0].equals("int") && p[1].equals("attr")) {
                attrsById.put(Integer.decode(p[3]), p[2]);
            }
        }
        for (String line : rText.split("\n")) {
            String[] p = line.trim().split(" ", 4);
            // Blank or short lines are skipped.
            if (p.length < 4) continue;
            // LinkedHashMap keeps nested classes in the order their types first appear.
            StringBuilder out = types.computeIfAbsent(p[1], k -> new StringBuilder());
            String value;
            if (p[0].equals("int[]")) {
                String inner = p[3].replace("{", "").replace("}", "").trim();
                List<String> values = new ArrayList<>();
                // "{ }" leaves an empty string, which yields an empty array, not a decode error.
                for (String v : inner.isEmpty() ? new String[0] : inner.split(",")) {
                    int old = Integer.decode(v.trim());
                    String attr = attrsById.get(old);
                    // An id with no attr line in this R.txt, such as a platform attr, keeps its
                    // value; values print in decimal.
                    values.add(String.valueOf(attr != null ? idOf("attr", attr) : old));
                }
                out.append("    public static int[] ").append(p[2])
                    .append(" = { ").append(String.join(", ", values)).append(" };\n");
                continue;
            }
            // A styleable int is an index into its array, so it keeps its R.txt value; every other
            // int takes the shared id.
            value = p[1].equals("styleable") ? p[3] : String.valueOf(idOf(p[1], p[2]));
            out.append("    public static int ").append(p[2]).append(" = ").append(value).append(";\n");
        }
        // Each type becomes a nested class of R, as in "R.anim.a".
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, body) -> java.append("  public static final class ").append(type)
            .append(" {\n").append(body).append("  }\n"));
        return java.append("}\n").toString();
    }
}
