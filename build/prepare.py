#!/usr/bin/env python3
"""Build step, run by Maven in generate-sources (args: target dir, java.home), from the project root.

- Lays the classes of every AAR's classes.jar and libs/*.jar into target/classes.
- Links src/main/res with every AAR's res through Debian's aapt (v1) into target/resources.ap_, and
  generates the libraries' R classes (the app keeps its hand-kept R.java). Library res is first made
  readable for aapt v1: the fixes below are each for an error aapt v1 gives on these AARs.
- Writes Robolectric's test_config.properties.
- Makes the registry stand-in's self-signed certificate (registry.p12), the trust store that runs and
  tests use (truststore.p12), and the JVM hosts file that maps the registry host to 127.0.0.1.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

target, java_home = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
gen = os.path.join(target, "generated-sources", "r")
aar_dir = os.path.join(target, "aar")


def fix_styleable(m):
    seen = set()

    def attr(a):
        s = a.group(0)
        name = re.search(r'name="([^"]+)"', s).group(1)
        # A repeated attr, and android:lStar (API 31, not in API 29's framework), are dropped.
        if name in seen or (m.group(1) == "ColorStateListItem" and name == "android:lStar"):
            return ""
        seen.add(name)
        return re.sub(r'\s+format="[^"]*"', "", s) if name.startswith("android:") else s

    return re.sub(r"<attr\b[^>]*?/>|<attr\b[^>]*?>.*?</attr>", attr, m.group(0), flags=re.S)


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<(overlayable|staging-public-group)\b.*?</\1>", "", text, flags=re.S)
    text = re.sub(r"<staging-public-group\b[^>]*/>", "", text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    return re.sub(r'<declare-styleable name="([^"]+)"[^>]*>.*?</declare-styleable>', fix_styleable, text, flags=re.S)


def unpack(aar):
    dest = os.path.join(aar_dir, os.path.basename(aar)[:-4])
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    res = os.path.join(dest, "res")
    for d in glob.glob(os.path.join(res, "*")):
        v = re.search(r"-v(\d+)$", d)
        if v and int(v.group(1)) >= 31:
            shutil.rmtree(d)
            continue
        for f in glob.glob(os.path.join(d, "*.xml")):
            text = open(f, encoding="utf-8").read()
            kind = os.path.basename(d).split("-")[0]
            fixed = fix_values(text) if kind == "values" else text.replace('"@id/', '"@+id/') if kind == "layout" else text
            if fixed != text:
                open(f, "w", encoding="utf-8").write(fixed)
    return dest


def lay_classes(dirs):
    """The AARs' classes go into target/classes, which is on the compile and test class paths,
    as Android's build would package them with the app."""
    out = os.path.join(target, "classes")
    for d in dirs:
        for jar in [os.path.join(d, "classes.jar")] + sorted(glob.glob(os.path.join(d, "libs", "*.jar"))):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(out, [n for n in z.namelist() if n.endswith(".class") and "module-info" not in n
                                       and not n.startswith("META-INF/")])


def link(dirs):
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    packages, cmd = [], ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
                         "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-S", "src/main/res"]
    for d in dirs:
        if os.path.isdir(os.path.join(d, "res")):
            cmd += ["-S", os.path.join(d, "res")]
            manifest = open(os.path.join(d, "AndroidManifest.xml"), encoding="utf-8").read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    cmd += ["--extra-packages", ":".join(sorted(set(packages))), "-J", gen, "-F", os.path.join(target, "resources.ap_")]
    subprocess.run(cmd, check=True)
    # The app's own R is the hand-kept one.
    os.remove(os.path.join(gen, "id", "weltazo", "exambro", "R.java"))
    # core still reads ColorStateListItem_android_lStar: it gets the index of ColorStateListItem_lStar.
    for r in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        text = open(r, encoding="utf-8").read()
        m = re.search(r"(public static (?:final )?int) ColorStateListItem_lStar\s*=\s*(\d+);", text)
        if m and "ColorStateListItem_android_lStar" not in text:
            text = text.replace(m.group(0), m.group(0) + f"\n{m.group(1)} ColorStateListItem_android_lStar = {m.group(2)};")
            open(r, "w", encoding="utf-8").write(text)


def robolectric_config():
    d = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
                f"android_resource_apk={os.path.join(target, 'resources.ap_')}\n"
                "android_custom_package=id.weltazo.exambro\n")


def registry_host_setup():
    build_config = open("src/main/java/id/weltazo/exambro/BuildConfig.java", encoding="utf-8").read()
    host = re.search(r'SERVER_API_URL = "https://([^/:"]+)', build_config).group(1)
    with open(os.path.join(target, "hosts"), "w") as f:
        f.write(f"127.0.0.1 localhost {host}\n")
    keystore, cert, trust = (os.path.join(target, n) for n in ("registry.p12", "registry.cer", "truststore.p12"))
    if os.path.exists(trust):
        return
    keytool = [os.path.join(java_home, "bin", "keytool"), "-storetype", "PKCS12", "-storepass", "changeit"]
    subprocess.run(keytool + ["-genkeypair", "-alias", "registry", "-keyalg", "RSA", "-keysize", "2048",
                              "-validity", "3650", "-dname", f"CN={host}", "-ext", f"SAN=dns:{host}",
                              "-keystore", keystore], check=True)
    subprocess.run(keytool + ["-exportcert", "-alias", "registry", "-keystore", keystore, "-file", cert], check=True)
    subprocess.run(keytool + ["-importcert", "-noprompt", "-alias", "registry", "-file", cert, "-keystore", trust],
                   check=True)


dirs = [unpack(a) for a in sorted(glob.glob(os.path.join(target, "aars", "*.aar")))]
lay_classes(dirs)
link(dirs)
robolectric_config()
registry_host_setup()
