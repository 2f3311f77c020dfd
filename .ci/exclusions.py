#!/usr/bin/env python3
"""Finds the source files that do not compile yet and writes them into pom.xml's compiler excludes.

Compiles every NNN_*/src/main/java and stubs/src/main/java file with javac, drops the files with errors,
and repeats until the rest compiles. Run from the project root after `mvn dependency:build-classpath
-Dmdep.outputFile=/tmp/cp.txt`. Prints the excluded files.
"""
import glob, os, re, subprocess, sys, tempfile

cp = open(sys.argv[1] if len(sys.argv) > 1 else "/tmp/cp.txt").read().strip()
files = sorted(f for f in glob.glob("*/src/main/java/**/*.java", recursive=True))
left, out = [], []
while True:
    keep = [f for f in files if f not in out]
    with tempfile.TemporaryDirectory() as d:
        with open(os.path.join(d, "src"), "w") as s:
            s.write("\n".join(keep))
        r = subprocess.run(["javac", "-proc:none", "-Xmaxerrs", "100000", "-encoding", "UTF-8", "-nowarn",
                            "--release", "8", "-XDshould-stop.ifError=FLOW", "-d", d, "-cp", cp,
                            "@" + os.path.join(d, "src")], capture_output=True, text=True)
    bad = {m for m in re.findall(r"^(\S+\.java):\d+: error", r.stderr, re.M)}
    bad = {os.path.relpath(b) for b in bad}
    if not bad:
        break
    out += sorted(bad)
out = sorted(out)
pat = lambda f: f.split("/src/main/java/", 1)[1]
pom = open("pom.xml").read()
body = "".join(f"            <exclude>{pat(f)}</exclude>\n" for f in out)
pom = re.sub(r"(<!-- BEGIN not compiling yet.*?-->\n).*?(\s*<!-- END)", lambda m: m.group(1) + body.rstrip("\n") + m.group(2), pom, flags=re.S)
open("pom.xml", "w").write(pom)
print("\n".join(out))
print(f"{len(out)} of {len(files)} files left out", file=sys.stderr)
