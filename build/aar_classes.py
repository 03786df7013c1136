"""Puts the classes.jar of every AAR in a folder onto the class path folder (argv: aars dir, classes dir)."""
import glob, io, os, sys, zipfile

aars, out = sys.argv[1], sys.argv[2]
for aar in sorted(glob.glob(os.path.join(aars, "*.aar"))):
    with zipfile.ZipFile(aar) as outer:
        if "classes.jar" not in outer.namelist():
            continue
        with zipfile.ZipFile(io.BytesIO(outer.read("classes.jar"))) as inner:
            for name in inner.namelist():
                if name.endswith(".class"):
                    inner.extract(name, out)
