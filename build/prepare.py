#!/usr/bin/env python3
"""Build step run by Maven (generate-sources), from the project root or anywhere.

1. Unpacks each AAR of target/aar (copied there by maven-dependency-plugin) into target/aars/<name>/,
   after rewriting the old support-library ones to AndroidX with jetifier (build/Jetify.java).
   Their classes.jar and libs/*.jar go into target/classes, so that the compilers and the tests see them;
   the test-only AARs of target/aar-test go into target/test-aar-classes.
2. Copies src/main/java into target/src-filtered, leaving out the numbered parts (A.2.java ...),
   com/amazon/** and every path listed in build/excluded-sources.txt.
3. Packages the resources (build/resources.py) when that script is present.
"""
import os, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
SRC = os.path.join(ROOT, 'src', 'main', 'java')
# AARs still built on the old support library.
SUPPORT_AARS = ('com.afollestad.material-dialogs.core', 'com.github.castorflex.smoothprogressbar.library-circular',
                'me.zhanghai.android.materialprogressbar.library', 'com.github.orangegangsters.lollipin')
# Lollipin 2.0.0 is served under the package of its old maker; the code imports the new one.
RENAMED_AARS = {'com.github.orangegangsters.lollipin': ('com.github.orangegangsters.lollipin', 'com.github.omadahealth.lollipin')}


def stamp_ok(path, src):
    return os.path.exists(path) and os.path.getmtime(path) >= os.path.getmtime(src)


def unpack_jar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if n.endswith('/') or (n.startswith('META-INF/') and not n.endswith('.kotlin_module')):
                continue
            z.extract(n, dest)


def unpack_aars(src_dir, classes_dir):
    names = []
    if not os.path.isdir(src_dir):
        return names
    for f in sorted(os.listdir(src_dir)):
        if not f.endswith('.aar'):
            continue
        name = f[:-4].rsplit('-', 1)[0] if f[:-4].rsplit('-', 1)[-1][:1].isdigit() else f[:-4]
        aar = os.path.join(src_dir, f)
        out = os.path.join(TARGET, 'aars', name)
        names.append(name)
        stamp = out + '.stamp'
        if stamp_ok(stamp, aar):
            continue
        if any(name.startswith(s) for s in SUPPORT_AARS):
            jetified = os.path.join(TARGET, 'jetified', f)
            os.makedirs(os.path.dirname(jetified), exist_ok=True)
            subprocess.run(['java', '-cp', os.path.join(TARGET, 'tools', '*'),
                            os.path.join(ROOT, 'build', 'Jetify.java'), aar, jetified]
                           + [a for k, v in RENAMED_AARS.items() if name.startswith(k) for a in v], check=True)
            aar = jetified
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        jars = [os.path.join(out, 'classes.jar')]
        libs = os.path.join(out, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
        for j in jars:
            if os.path.exists(j):
                unpack_jar(j, classes_dir)
        open(stamp, 'w').close()
    return names


def filter_sources():
    excluded = set()
    lst = os.path.join(ROOT, 'build', 'excluded-sources.txt')
    if os.path.exists(lst):
        for line in open(lst):
            line = line.split('#', 1)[0].strip()
            if line:
                excluded.add(line)
    out = os.path.join(TARGET, 'src-filtered')
    shutil.rmtree(out, ignore_errors=True)
    count = 0
    for d, _, files in os.walk(SRC):
        rel_dir = os.path.relpath(d, SRC)
        if rel_dir.replace(os.sep, '/').startswith('com/amazon'):
            continue
        for f in files:
            rel = os.path.normpath(os.path.join(rel_dir, f)).replace(os.sep, '/')
            stem = f.rsplit('.', 1)[0]
            if '.' in stem and stem.rsplit('.', 1)[1].isdigit():
                continue  # numbered part
            if rel in excluded:
                continue
            os.makedirs(os.path.join(out, rel_dir), exist_ok=True)
            shutil.copy2(os.path.join(d, f), os.path.join(out, rel))
            count += 1
    print(f'prepare: {count} source files in the build, {len(excluded)} excluded')


def main():
    names = unpack_aars(os.path.join(TARGET, 'aar'), os.path.join(TARGET, 'classes'))
    unpack_aars(os.path.join(TARGET, 'aar-test'), os.path.join(TARGET, 'test-aar-classes'))
    filter_sources()
    res = os.path.join(ROOT, 'build', 'resources.py')
    if os.path.exists(res):
        subprocess.run([sys.executable, res] + names, check=True)


if __name__ == '__main__':
    main()
