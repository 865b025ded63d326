/*
 * Turns a folder of AAR archives into class path entries and inputs for a single aapt run. main
 * calls unpack for the main archives, which also gathers each archive's res/ directory and
 * manifest package, then for the test archives, which add classes only. The gathered lists become
 * -S options after the app's own res and one colon-joined --extra-packages value, so a failing
 * exit code stops the build.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper run by Maven (exec-maven-plugin): puts the classes of the copied AARs on the class
 * path (target/aar into target/classes, target/test-aar into target/test-classes), unpacks their
 * res/ folders and runs Debian's aapt once over the app's resources and theirs, generating R for the
 * app and for each library package.
 *
 * Usage: java AarTool.java AAPT BASEDIR TARGETDIR
 */
public class AarTool {

    public static void main(String[] args) throws Exception {
        String aapt = args[0];
        File base = new File(args[1]);
        File target = new File(args[2]);

        List<String> resDirs = new ArrayList<>();
        // A sorted set, so a package two archives share is passed once and the order is stable;
        // for example b.x and a.y give "a.y:b.x".
        TreeSet<String> packages = new TreeSet<>();
        unpack(new File(target, "aar"), new File(target, "classes"), new File(target, "aar-res"), resDirs, packages);
        // Null res root and lists make unpack skip res/ entries and manifests, so test archives
        // contribute classes only.
        unpack(new File(target, "test-aar"), new File(target, "test-classes"), null, null, null);

        File rDir = new File(target, "generated-sources/r");
        rDir.mkdirs();
        List<String> cmd = new ArrayList<>();
        cmd.add(aapt);
        cmd.add("package");
        cmd.add("-f");
        cmd.add("-m");
        cmd.add("--auto-add-overlay");
        cmd.add("-M");
        cmd.add(new File(base, "src/main/AndroidManifest.xml").getPath());
        cmd.add("-I");
        cmd.add("/usr/share/android-framework-res/framework-res.apk");
        cmd.add("-J");
        cmd.add(rDir.getPath());
        cmd.add("-F");
        cmd.add(new File(target, "resources.ap_").getPath());
        cmd.add("-S");
        cmd.add(new File(base, "src/main/res").getPath());
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        File assets = new File(base, "src/main/assets");
        if (assets.isDirectory()) {
            cmd.add("-A");
            cmd.add(assets.getPath());
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0)
            throw new IllegalStateException("aapt failed (" + rc + "): " + String.join(" ", cmd));
    }

    private static void unpack(File aarDir, File classesDir, File resRoot, List<String> resDirs, TreeSet<String> packages) throws IOException {
        // listFiles returns null when the folder is missing or unreadable, which turns a project
        // without AARs into a no-op.
        File[] aars = aarDir.listFiles((d, n) -> n.endsWith(".aar"));
        if (aars == null)
            return;
        // Sorting fixes the order in which classes overwrite each other and in which res dirs are
        // listed.
        java.util.Arrays.sort(aars);
        // Takes the first package attribute in the manifest text, allowing spaces around the '='.
        Pattern pkg = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");
        for (File aar : aars) {
            // Drops the four-character ".aar" suffix; for example lib.aar gives the folder lib.
            String name = aar.getName().substring(0, aar.getName().length() - 4);
            try (ZipFile zip = new ZipFile(aar)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                boolean hasRes = false;
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) {
                            unzipJar(in, classesDir);
                        }
                    } else if (resRoot != null && n.startsWith("res/") && !e.isDirectory()) {
                        hasRes = true;
                        // Each archive gets its own subtree, resRoot/name/res/..., so same-named
                        // resource files of two archives do not clash.
                        copy(zip.getInputStream(e), new File(resRoot, name + "/" + n));
                    } else if (packages != null && n.equals("AndroidManifest.xml")) {
                        String xml = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        Matcher m = pkg.matcher(xml);
                        if (m.find())
                            packages.add(m.group(1));
                    }
                }
                // Only archives with at least one res file add an -S directory.
                if (hasRes)
                    resDirs.add(new File(resRoot, name + "/res").getPath());
            }
        }
    }

    private static void unzipJar(InputStream jar, File outDir) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        ZipEntry e;
        while ((e = zin.getNextEntry()) != null) {
            // META-INF entries are skipped so jar manifests and signatures stay out of the classes
            // output.
            if (e.isDirectory() || e.getName().startsWith("META-INF/"))
                continue;
            File out = new File(outDir, e.getName());
            out.getParentFile().mkdirs();
            // Files.copy reads only the current entry from the stream, and REPLACE_EXISTING lets a
            // later jar overwrite a class an earlier one wrote.
            Files.copy(zin, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void copy(InputStream in, File out) throws IOException {
        out.getParentFile().mkdirs();
        try (InputStream i = in) {
            Files.copy(i, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
