"""Puts each AAR on the build: its classes.jar into the classes folder, its res folder beside the
app's for aapt, and its package among aapt's extra R packages.

argv: aars folder, classes folder, folder for the AARs' resources, file for aapt's extra arguments."""
import glob, io, os, re, sys, zipfile

aars, classes, res_out, args_file = sys.argv[1:5]
aapt_args, packages = [], []
for aar in sorted(glob.glob(os.path.join(aars, "*.aar"))):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as outer:
        names = outer.namelist()
        if "classes.jar" in names:
            with zipfile.ZipFile(io.BytesIO(outer.read("classes.jar"))) as inner:
                for entry in inner.namelist():
                    if entry.endswith(".class"):
                        inner.extract(entry, classes)
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        if res:
            for entry in res:
                outer.extract(entry, os.path.join(res_out, name))
            aapt_args += ["-S", os.path.join(res_out, name, "res")]
            manifest = outer.read("AndroidManifest.xml").decode("utf-8")
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
if packages:
    aapt_args += ["--extra-packages", ":".join(packages)]
with open(args_file, "w") as out:
    out.write(" ".join(aapt_args))
