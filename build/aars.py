#!/usr/bin/env python3
"""Android build step for Maven: unpacks the AARs that maven-dependency-plugin copied to target/aar,
puts their classes where javac and Robolectric find them (target/classes, and target/test-classes
for the test AARs), and links the app's resources with every library's through Debian's aapt, which
writes the R classes and the resource apk that Robolectric loads."""
import glob, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack(kind, classes_dir):
    libs = []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", kind, "*.aar"))):
        out = os.path.join(TARGET, "aar", "x", os.path.basename(aar)[:-4])
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes_dir, [n for n in z.namelist() if n != "META-INF/MANIFEST.MF"])
        libs.append(out)
    return libs


# aapt 1 reads an older resource dialect than the libraries are written in: each rewrite below
# turns one newer form into the older one, or drops what API 29 lacks.
VALUE_REWRITES = [
    (re.compile(r'<id\s+name="([^"]+)"\s*(/>|>\s*</id>)'), r'<item type="id" name="\1"/>'),
    (re.compile(r'(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:[^"]*")'), r'\1\2'),
    (re.compile(r'(<attr\b[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"'), r'\1'),
    (re.compile(r'<attr\s+name="android:lStar"\s*/>'), ''),
    (re.compile(r'<item\s+name="android:lStar">[^<]*</item>'), ''),
    (re.compile(r'\s+android:lStar="[^"]*"'), ''),
    (re.compile(r'<dimen\s+name="([^"]+)">([^<]*%)</dimen>'), r'<item name="\1" type="dimen" format="fraction">\2</item>'),
]


def rewrite(res):
    for folder in glob.glob(os.path.join(res, "*-v3?")):
        shutil.rmtree(folder)
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = original = f.read()
        for pattern, repl in VALUE_REWRITES:
            text = pattern.sub(repl, text)
        if os.path.basename(os.path.dirname(path)).startswith("layout"):
            text = text.replace('="@id/', '="@+id/')
        if text != original:
            with open(path, "w", encoding="utf-8") as f:
                f.write(text)


def main():
    classes = os.path.join(TARGET, "classes")
    os.makedirs(classes, exist_ok=True)
    os.makedirs(os.path.join(TARGET, "test-classes"), exist_ok=True)
    libs = unpack("main", classes)
    unpack("test", os.path.join(TARGET, "test-classes"))

    packages, res_args = [], []
    for lib in libs:
        with open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8") as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
        res = os.path.join(lib, "res")
        if os.path.isdir(res) and os.listdir(res):
            rewrite(res)
            res_args += ["-S", res]

    generated = os.path.join(TARGET, "generated-sources", "r")
    os.makedirs(generated, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "--extra-packages", ":".join(sorted(set(packages))),
           "-M", os.path.join(BASE, "src", "main", "AndroidManifest.xml"),
           "-I", FRAMEWORK,
           "-S", os.path.join(BASE, "src", "main", "res")] + res_args + [
           "-F", os.path.join(TARGET, "resources.ap_"),
           "-J", generated]
    sys.exit(subprocess.call(cmd))


if __name__ == "__main__":
    main()
