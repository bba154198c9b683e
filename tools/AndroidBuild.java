/*
 * Generates everything the Android build needs, using only the JDK. It unpacks dependency AARs
 * into class folders, then compiles the library, project and stubs resources with aapt2 and links
 * them into one resource package. The link pins ids to the committed R.java values and writes
 * R.txt. That symbol table then drives the id check and the generated library R classes. The
 * static `base` and `target` paths are shared by every helper, so `main` sets them first.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by Maven at generate-sources (JDK only): unpacks the AAR dependencies, compiles
 * and links all resources with aapt2 (ids pinned to the committed R.java files), checks the linked
 * ids against R.java, writes the library R classes and Robolectric's test configuration.
 * Arguments: project directory, android-all jar.
 */
public class AndroidBuild {
    /**
     * Project directory and its `target` folder; every helper resolves its paths against these, so
     * they must be set before any other method runs.
     */
    static Path base, target;
    static String androidAll;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        androidAll = args[1];
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        Path resOut = Files.createDirectories(target.resolve("aapt2-res"));

        // Only main-scope AARs are returned for resource linking; test AARs add classes to
        // test-classes but no resources.
        List<Path> aars = unpack(target.resolve("aar-main.txt"), classes);
        unpack(target.resolve("aar-test.txt"), testClasses);

        // Compile resources: libraries first (lowest priority), then the app, then the stand-ins.
        List<String> link = new ArrayList<>(aapt2());
        // `--stable-ids` feeds the committed ids to aapt2, and `--auto-add-overlay` lets later
        // `-R` inputs add resources missing from earlier ones. Later inputs override earlier ones,
        // so library inputs are added before the project inputs.
        link.addAll(List.of("link", "-o", target.resolve("resources.ap_").toString(), "-I", androidAll,
                "--manifest", base.resolve("src/main/AndroidManifest.xml").toString(), "--auto-add-overlay",
                "--stable-ids", writeStableIds().toString(),
                "--output-text-symbols", target.resolve("R.txt").toString()));
        for (Path aar : aars) {
            Path res = aar.resolve("res");
            // Skips AARs whose res tree holds no regular files, for example one containing only
            // empty folders.
            if (!Files.isDirectory(res) || isEmpty(res)) continue;
            Path zip = resOut.resolve(aar.getFileName() + ".zip");
            // A compiled zip is keyed by AAR folder name and reused when it already exists from an
            // earlier run.
            if (!Files.exists(zip)) run(concat(aapt2(), "compile", "--legacy", "--dir", res.toString(), "-o", zip.toString()));
            link.add("-R");
            link.add(zip.toString());
        }
        for (String dir : new String[]{"src/main/res", "stubs/res"}) {
            Path zip = resOut.resolve(dir.replace('/', '_') + ".zip");
            // Project and stubs resources are always recompiled from scratch, so edits are picked
            // up on every build.
            Files.deleteIfExists(zip);
            run(concat(aapt2(), "compile", "--dir", base.resolve(dir).toString(), "-o", zip.toString()));
            link.add("-R");
            link.add(zip.toString());
        }
        run(link);

        // Link output is first checked against R.java, then used to value the library R classes;
        // both steps read the R.txt written by the link.
        Map<String, String> linked = readSymbols(target.resolve("R.txt"));
        checkIds(linked);
        writeLibraryR(aars, linked);

        // Properties keys treat ':' as a separator, so the colons in the coordinate are escaped.
        // Backslashes in the jar path become '/' because a backslash is an escape character in
        // properties values.
        Files.writeString(target.resolve("robolectric-deps.properties"),
                "org.robolectric\\:android-all\\:15-robolectric-14663667-2=" + androidAll.replace("\\", "/") + "\n");
        // Written under com/android/tools in test-classes, on the test class path, and points
        // Robolectric at the manifest and the linked resource package.
        Path cfg = Files.createDirectories(testClasses.resolve("com/android/tools")).resolve("test_config.properties");
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.zallenix.translator\n");
    }

    static List<String> aapt2() {
        String exe = target.resolve("aapt2/aapt2").toString();
        // Sets the executable bit on every call, before the binary is run.
        new File(exe).setExecutable(true);
        String arch = System.getProperty("os.arch");
        // On ARM hosts the x86-64 aapt2 binary is run under qemu user emulation, with an explicit
        // x86-64 loader and library path.
        if (arch.equals("aarch64") || arch.equals("arm64")) {
            return List.of("qemu-x86_64", "/usr/x86_64-linux-gnu/lib/ld-linux-x86-64.so.2",
                    "--library-path", "/usr/x86_64-linux-gnu/lib", exe);
        }
        return List.of(exe);
    }

    static List<String> concat(List<String> head, String... rest) {
        List<String> all = new ArrayList<>(head);
        all.addAll(Arrays.asList(rest));
        return all;
    }

    static void run(List<String> cmd) throws Exception {
        // `inheritIO` sends aapt2's output straight to the build log; any non-zero exit aborts the
        // build and reports the full command.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static boolean isEmpty(Path dir) throws IOException {
        try (var s = Files.walk(dir)) {
            // True when the walk finds no regular file, so a tree of empty subfolders counts as
            // empty.
            return s.noneMatch(Files::isRegularFile);
        }
    }

    /** Unzips each AAR listed in the class path file and copies its classes into the given folder. */
    static List<Path> unpack(Path list, Path classesDir) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.exists(list)) return out;
        String text = Files.readString(list).trim();
        if (text.isEmpty()) return out;
        // Entries are split on the platform path separator (':' on Unix, ';' on Windows), and
        // "foo.aar" unpacks into target/aars/foo.
        for (String entry : text.split(File.pathSeparator)) {
            Path aar = Paths.get(entry);
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = target.resolve("aars").resolve(name);
            // An existing extraction folder is reused rather than unzipped again.
            if (!Files.isDirectory(dir)) unzip(Files.newInputStream(aar), dir, null);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (var s = Files.list(dir.resolve("libs"))) {
                    s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            // classes.jar and every jar in libs are merged into one folder; module-info.class is
            // skipped whether it sits at the root or in a subfolder.
            for (Path jar : jars) unzip(Files.newInputStream(jar), classesDir, "module-info.class");
            out.add(dir);
        }
        return out;
    }

    static void unzip(InputStream in, Path dir, String skip) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().equals(skip) || e.getName().endsWith("/" + skip)) continue;
                Path file = dir.resolve(e.getName()).normalize();
                // Entries whose normalized path falls outside the destination, such as "../x", are
                // dropped.
                if (!file.startsWith(dir)) continue;
                Files.createDirectories(file.getParent());
                // Copies only the current entry's bytes, because the zip stream ends at the entry
                // boundary.
                Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** "type name" -> value for every int constant of the committed R.java files (styleable left out). */
    static Map<String, String> committedIds() throws IOException {
        // A TreeMap keeps keys sorted, so the stable-ids file has the same line order on every
        // run.
        Map<String, String> ids = new TreeMap<>();
        Pattern cls = Pattern.compile("public static final class (\\w+)");
        Pattern field = Pattern.compile("public static final int (\\w+) = (0x[0-9a-fA-F]+|\\d+);");
        for (String file : new String[]{"src/main/java/com/zallenix/translator/R.java", "src/main/java/com/zallenix/translate/R.java"}) {
            String type = null;
            for (String line : Files.readAllLines(base.resolve(file))) {
                Matcher c = cls.matcher(line);
                // `type` tracks the most recent nested class, and int fields before any class line
                // are ignored.
                if (c.find()) { type = c.group(1); continue; }
                Matcher f = field.matcher(line);
                if (f.find() && type != null && !type.equals("styleable")) {
                    String v = f.group(2);
                    // Values are normalized to eight lowercase hex digits, so decimal 2130837504
                    // becomes "0x7f020000". Both files feed one map, and the second file wins on a
                    // duplicate key.
                    long value = v.startsWith("0x") ? Long.parseLong(v.substring(2), 16) : Long.parseLong(v);
                    ids.put(type + " " + f.group(1), String.format("0x%08x", value));
                }
            }
        }
        return ids;
    }

    static Path writeStableIds() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : committedIds().entrySet()) {
            String[] tn = e.getKey().split(" ");
            // Each line takes the form "<app package>:type/name = 0x7f020000".
            sb.append("com.zallenix.translator:").append(tn[0]).append('/').append(tn[1]).append(" = ").append(e.getValue()).append('\n');
        }
        Path file = target.resolve("stable-ids.txt");
        Files.writeString(file, sb.toString());
        return file;
    }

    /** Reads an R.txt into "type name" -> value ("int[]" values keep their braces). */
    static Map<String, String> readSymbols(Path rtxt) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            // "int string title 0x7f0f001b" becomes key "string title" and value "int 0x7f0f001b".
            // The limit of four keeps an int[] brace list with spaces whole, and shorter lines are
            // skipped.
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            map.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        return map;
    }

    /** Fails the build when a resource that R.java names was packaged under another id. */
    static void checkIds(Map<String, String> linked) throws IOException {
        List<String> wrong = new ArrayList<>();
        for (Map.Entry<String, String> e : committedIds().entrySet()) {
            String got = linked.get(e.getKey());
            // A committed id that the link did not produce is not reported.
            if (got == null) continue;
            String value = got.substring(got.indexOf(' ') + 1);
            // Long.decode compares the hex values numerically, so letter case and zero padding do
            // not matter.
            if (!Long.decode(value).equals(Long.decode(e.getValue()))) wrong.add(e.getKey() + " R.java " + e.getValue() + " packaged " + value);
        }
        if (!wrong.isEmpty()) throw new IllegalStateException("packaged ids differ from R.java:\n" + String.join("\n", wrong));
    }

    /** One R class per AAR package with the symbols of that AAR, valued as linked. */
    static void writeLibraryR(List<Path> aars, Map<String, String> linked) throws IOException {
        Path out = target.resolve("generated-sources/library-r");
        Map<String, Set<String>> byPackage = new TreeMap<>();
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        for (Path aar : aars) {
            Path rtxt = aar.resolve("R.txt");
            // An AAR needs both its R.txt and its manifest to get an R class.
            if (!Files.exists(rtxt) || !Files.exists(aar.resolve("AndroidManifest.xml"))) continue;
            Matcher m = pkg.matcher(Files.readString(aar.resolve("AndroidManifest.xml")));
            // Project packages are skipped because the committed R.java files already cover them.
            // AARs that share a package merge into one symbol set.
            if (!m.find() || m.group(1).startsWith("com.zallenix.")) continue;
            Set<String> names = byPackage.computeIfAbsent(m.group(1), k -> new TreeSet<>());
            names.addAll(readSymbols(rtxt).keySet());
        }
        for (Map.Entry<String, Set<String>> e : byPackage.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String key : e.getValue()) {
                String value = linked.get(key);
                // Only symbols present in the linked R.txt are written, so values are the final
                // linked ids rather than the library's own R.txt values.
                if (value == null) continue;
                String[] tn = key.split(" ");
                StringBuilder sb = types.computeIfAbsent(tn[0], k -> new StringBuilder());
                String v = value.substring(value.indexOf(' ') + 1);
                // An int[] value already carries its braces, so "{ 0x7f010001 }" becomes "new
                // int[]{ 0x7f010001 }".
                if (value.startsWith("int[]")) sb.append("    public static final int[] ").append(tn[1]).append(" = new int[]").append(v).append(";\n");
                else sb.append("    public static final int ").append(tn[1]).append(" = ").append(v).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
                src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            }
            src.append("}\n");
            Path file = out.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, src.toString());
        }
    }
}
