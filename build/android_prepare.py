#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, generate-sources) before the compilers.

1. Copies src/main/java, less the out-of-build list given as --exclude=path, and the library stand-ins of stubs/*
   (not stubs/server, stubs/keys) into target/build-src, the one source root the compilers read.
2. Unpacks every AAR that copy-dependencies put in target/aars: classes.jar and libs/*.jar into target/classes
   (test AARs into target/test-classes).
3. Merges the app's res/ and every AAR's res/ into target/merged-res (app first, first definition wins), in the form
   Debian's aapt (v1) reads, merges assets, and runs aapt for R.java (app and library packages) and the resource apk.
4. Writes com/android/tools/test_config.properties for Robolectric.
5. Builds the `keys` native stand-in (stubs/keys/keys.c) into target/native, and the stand-in server's certificate
   (target/standin, with keytool).
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(BASE, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "http://schemas.android.com/apk/res/android"


def reset(path):
    shutil.rmtree(path, ignore_errors=True)
    os.makedirs(path)


def copy_sources(excludes):
    out = os.path.join(T, "build-src")
    reset(out)
    roots = [os.path.join(BASE, "src/main/java")]
    roots += [d for d in sorted(glob.glob(os.path.join(BASE, "stubs/*")))
              if os.path.isdir(d) and os.path.basename(d) not in ("server", "keys")]
    for root in roots:
        for dirpath, _, files in os.walk(root):
            for f in files:
                if not f.endswith((".java", ".kt")):
                    continue
                src = os.path.join(dirpath, f)
                rel = os.path.relpath(src, root)
                if root.endswith("src/main/java") and any(rel == e or rel.startswith(e.rstrip("/") + "/") for e in excludes):
                    continue
                dst = os.path.join(out, rel)
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                shutil.copy2(src, dst)


def aars(kind):
    return sorted(glob.glob(os.path.join(T, "aars", kind, "**", "*.aar"), recursive=True))


def unpack_aars():
    libs = []
    for kind, dest in (("main", "classes"), ("test", "test-classes")):
        out = os.path.join(T, dest)
        os.makedirs(out, exist_ok=True)
        for aar in aars(kind):
            x = os.path.join(T, "aar-x", os.path.basename(aar)[:-4])
            reset(x)
            with zipfile.ZipFile(aar) as z:
                z.extractall(x)
            for jar in [os.path.join(x, "classes.jar")] + glob.glob(os.path.join(x, "libs", "*.jar")):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for n in z.namelist():
                            if (n.endswith(".class") and not n.startswith("META-INF/versions")) or n.endswith(".kotlin_module"):
                                z.extract(n, out)
            if kind == "main":
                libs.append(x)
    return libs


def local(tag):
    return tag.split("}")[-1]


class Merger:
    """Collects values resources per qualifier, first definition wins, in a form aapt v1 takes."""

    def __init__(self):
        self.values = {}   # qualifier -> list of elements
        self.seen = {}     # qualifier -> set of (type, name)
        self.attrs = {}    # attr name -> element (defined once, in values/)
        self.styleables = {}  # name -> (element, set of attr names)

    def add_values(self, qual, path):
        try:
            root = ET.parse(path).getroot()
        except ET.ParseError as e:
            print("skip (parse):", path, e)
            return
        for el in list(root):
            if not isinstance(el.tag, str):
                continue
            tag = local(el.tag)
            name = el.get("name")
            if tag in ("eat-comment", "skip", "public", "java-symbol", "macro", "overlayable", "staging-public-group",
                       "public-group", "add-resource") or name is None:
                continue
            if tag == "attr":
                self.add_attr(el)
                continue
            if tag == "declare-styleable":
                self.add_styleable(el)
                continue
            if tag == "id":
                el = ET.Element("item", {"type": "id", "name": name})
                tag = "item"
            rtype = el.get("type") if tag == "item" else tag
            if tag in ("string-array", "integer-array"):
                rtype = "array"
            key = (rtype, name)
            seen = self.seen.setdefault(qual, set())
            if key in seen:
                continue
            seen.add(key)
            self.values.setdefault(qual, []).append(el)

    def add_attr(self, el):
        name = el.get("name")
        if name.startswith("android:"):
            return
        old = self.attrs.get(name)
        if old is None or (not old.get("format") and len(old) == 0 and (el.get("format") or len(el))):
            self.attrs[name] = el

    def add_styleable(self, el):
        name = el.get("name")
        if name not in self.styleables:
            self.styleables[name] = (ET.Element("declare-styleable", {"name": name}), [])
        node, names = self.styleables[name]
        for a in el:
            if not isinstance(a.tag, str) or local(a.tag) != "attr":
                continue
            an = a.get("name")
            if an in names:
                continue
            names.append(an)
            ET.SubElement(node, "attr", {"name": an})
            if not an.startswith("android:") and (a.get("format") or len(a)):
                self.add_attr(a)
            elif not an.startswith("android:") and an not in self.attrs:
                self.attrs[an] = ET.Element("attr", {"name": an})

    def write(self, out):
        for qual, els in self.values.items():
            d = os.path.join(out, qual)
            os.makedirs(d, exist_ok=True)
            root = ET.Element("resources")
            root.extend(els)
            if qual == "values":
                for a in self.attrs.values():
                    if not a.get("format") and len(a) == 0:
                        a.set("format", "reference|string|integer|boolean|color|float|dimension|fraction|enum|flags")
                    root.append(a)
                root.extend(n for n, _ in self.styleables.values())
            ET.ElementTree(root).write(os.path.join(d, "values.xml"), encoding="utf-8", xml_declaration=True)


def merge_res(libs):
    out = os.path.join(T, "merged-res")
    reset(out)
    ET.register_namespace("android", ANDROID_NS)
    ET.register_namespace("app", "http://schemas.android.com/apk/res-auto")
    ET.register_namespace("tools", "http://schemas.android.com/tools")
    ET.register_namespace("aapt", "http://schemas.android.com/aapt")
    m = Merger()
    resdirs = [os.path.join(BASE, "src/main/res")] + [os.path.join(x, "res") for x in libs]
    for res in resdirs:
        if not os.path.isdir(res):
            continue
        for qual in sorted(os.listdir(res)):
            qdir = os.path.join(res, qual)
            for f in sorted(os.listdir(qdir)):
                src = os.path.join(qdir, f)
                if qual.split("-")[0] == "values":
                    if f.endswith(".xml") and f != "public.xml":
                        m.add_values(qual, src)
                    continue
                dst = os.path.join(out, qual, f)
                if os.path.exists(dst):
                    continue
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                if f.endswith(".xml"):
                    with open(src, encoding="utf-8") as fh:
                        text = fh.read()
                    with open(dst, "w", encoding="utf-8") as fh:
                        fh.write(text.replace('"@id/', '"@+id/'))
                else:
                    shutil.copy2(src, dst)
    m.write(out)
    public = os.path.join(BASE, "src/main/res/values/public.xml")
    if os.path.exists(public):
        shutil.copy2(public, os.path.join(out, "values", "public.xml"))
    assets = os.path.join(T, "merged-assets")
    reset(assets)
    for a in [os.path.join(BASE, "src/main/assets")] + [os.path.join(x, "assets") for x in libs]:
        if os.path.isdir(a):
            shutil.copytree(a, assets, dirs_exist_ok=True)
    return out, assets


def run_aapt(libs, res, assets):
    manifest = os.path.join(BASE, "src/main/AndroidManifest.xml")
    gen = os.path.join(T, "generated-sources", "aapt")
    reset(gen)
    packages = []
    for x in libs:
        rtxt = os.path.join(x, "R.txt")
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            pkg = ET.parse(os.path.join(x, "AndroidManifest.xml")).getroot().get("package")
            if pkg and pkg not in packages and pkg != "com.galnotro.maa":
                packages.append(pkg)
    apk = os.path.join(T, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
           "-I", FRAMEWORK, "-S", res, "-A", assets, "-J", gen, "-F", apk]
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    if subprocess.run(cmd).returncode != 0:
        if not os.environ.get("ANDROID_PREPARE_LENIENT"):
            sys.exit("aapt failed")
        # While the app's resources are being written: R from what links, with a bare manifest.
        bare = os.path.join(T, "bare-manifest", "AndroidManifest.xml")
        os.makedirs(os.path.dirname(bare), exist_ok=True)
        with open(bare, "w") as fh:
            fh.write('<manifest xmlns:android="%s" package="com.galnotro.maa"><application/></manifest>' % ANDROID_NS)
        subprocess.run([bare if c == manifest else c for c in cmd], check=True)
    props = os.path.join(T, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(props), exist_ok=True)
    with open(props, "w") as fh:
        fh.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n"
                 "android_custom_package=com.galnotro.maa\n" % (manifest, apk, assets))


def build_native():
    src = os.path.join(BASE, "stubs/keys/keys.c")
    if not os.path.exists(src):
        return
    out = os.path.join(T, "native")
    os.makedirs(out, exist_ok=True)
    home = os.environ.get("JAVA_HOME") or os.path.dirname(os.path.dirname(os.path.realpath(shutil.which("javac"))))
    subprocess.run(["gcc", "-shared", "-fPIC", "-O2", "-I", home + "/include", "-I", home + "/include/linux",
                    "-o", os.path.join(out, "libkeys.so"), src], check=True)


def make_certificate():
    """The stand-in server's certificate for the app's host names, and a trust store holding it."""
    d = os.path.join(T, "standin")
    ks, ts, crt = (os.path.join(d, f) for f in ("server.p12", "truststore.p12", "server.crt"))
    if os.path.exists(ks) and os.path.exists(ts):
        return
    os.makedirs(d, exist_ok=True)
    for f in (ks, ts, crt):
        if os.path.exists(f):
            os.remove(f)
    hosts = ["api.sample-org.example", "portal.sample-org.example", "content.sample-content.example",
             "classifier.sample-content.example", "*.sample-org.example", "*.sample-content.example"]
    pw = ["-storepass", "changeit"]
    subprocess.run(["keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=" + hosts[0], "-ext", "SAN=" + ",".join("dns:" + h for h in hosts),
                    "-storetype", "PKCS12", "-keystore", ks, "-keypass", "changeit"] + pw, check=True)
    subprocess.run(["keytool", "-exportcert", "-rfc", "-alias", "standin", "-keystore", ks, "-file", crt] + pw, check=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "standin", "-file", crt, "-storetype", "PKCS12",
                    "-keystore", ts] + pw, check=True)


def main():
    excludes = [a.split("=", 1)[1] for a in sys.argv[1:] if a.startswith("--exclude=")]
    copy_sources(excludes)
    libs = unpack_aars()
    res, assets = merge_res(libs)
    run_aapt(libs, res, assets)
    build_native()
    make_certificate()


if __name__ == "__main__":
    main()
