#!/usr/bin/env python3
"""Build step (run by Maven): AAR classes and resources for the app, with Debian's aapt2.

Usage: resources.py <dir of .aar files> <target dir>
- unpacks each AAR's classes.jar into target/classes, so that compile and tests see them;
- rewrites what this aapt2 (2.19) cannot read, compiles every res folder and links them against
  Debian's framework-res.apk into target/resources.apk and R classes in target/generated-sources/r;
- writes com/android/tools/test_config.properties for Robolectric.
"""
import glob
import io
import os
import re
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.cyberia.mbos"
# The first commit's own androidx/recyclerview/R.java stands for this one.
KEEP_OWN_R = {"androidx.recyclerview"}

aar_dir, target = (os.path.abspath(a) for a in sys.argv[1:3])
root = os.getcwd()
manifest = os.path.join(root, "src/main/AndroidManifest.xml")
apk = os.path.join(target, "resources.apk")
work = os.path.join(target, "aar-res")
aars = sorted(glob.glob(os.path.join(aar_dir, "*.aar")))
app_res = glob.glob(os.path.join(root, "src/main/res/**"), recursive=True)
inputs = aars + app_res + [manifest, __file__]
if os.path.exists(apk) and os.path.getmtime(apk) > max(os.path.getmtime(p) for p in inputs):
    sys.exit(0)


def run(*cmd):
    subprocess.run(cmd, check=True)


def rewrite(name, res):
    """The three things in the libraries that are newer than this aapt2."""
    if name.startswith("material-"):
        for d in glob.glob(os.path.join(res, "*-v31")) + glob.glob(os.path.join(res, "*-v34")):
            run("rm", "-rf", d)
        values = os.path.join(res, "values/values.xml")
        text = open(values, encoding="utf-8").read()
        macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
        open(values, "w", encoding="utf-8").write(re.sub(r"\s*<macro [^>]*>[^<]*</macro>", "", text))
        for xml in glob.glob(os.path.join(res, "**/*.xml"), recursive=True):
            text = open(xml, encoding="utf-8").read()
            if "@macro/" in text:
                text = re.sub(r"@macro/([A-Za-z0-9_]+)", lambda m: macros[m.group(1)], text)
                open(xml, "w", encoding="utf-8").write(text)
    if name.startswith("core-"):
        values = os.path.join(res, "values/values.xml")
        if os.path.exists(values):
            text = open(values, encoding="utf-8").read()
            text = text.replace('<attr name="android:lStar"/>', '<attr format="float" name="android_lStar"/>')
            open(values, "w", encoding="utf-8").write(text)


classes = os.path.join(target, "classes")
os.makedirs(classes, exist_ok=True)
zips, packages = [], []
for aar in aars:
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        if "classes.jar" in names:
            with zipfile.ZipFile(io.BytesIO(z.read("classes.jar"))) as jar:
                jar.extractall(classes, [n for n in jar.namelist() if n.endswith(".class") and "module-info" not in n])
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        res_files = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        if not res_files:
            continue
        out = os.path.join(work, name)
        run("rm", "-rf", out)
        z.extractall(out, res_files)
    rewrite(name, os.path.join(out, "res"))
    run("aapt2", "compile", "--dir", os.path.join(out, "res"), "-o", out + ".zip")
    zips.append(out + ".zip")
    if package not in KEEP_OWN_R:
        packages.append(package)

run("aapt2", "compile", "--dir", os.path.join(root, "src/main/res"), "-o", os.path.join(work, "app.zip"))
gen = os.path.join(target, "generated-sources/r")
link = ["aapt2", "link", "-I", FRAMEWORK, "--manifest", manifest, "--auto-add-overlay", "-o", apk,
        "--java", gen, "--extra-packages", ":".join(sorted(set(packages)))]
for z in zips:
    link += ["-R", z]
run(*link, os.path.join(work, "app.zip"))

config = os.path.join(target, "test-classes/com/android/tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
            f"android_custom_package={APP_PACKAGE}\n")
