#!/usr/bin/env python3
"""Recomputes build/excluded-sources.txt: starts from an empty list (or, with --keep, from the current one),
compiles (mvn -o compile), adds every source file that has a compile error, and repeats until the build
compiles. Run it from the project root after sources land; it prints how many files are in the build."""
import os, re, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
LIST = os.path.join(ROOT, 'build', 'excluded-sources.txt')
HEADER = '# Sources left out of the build because they don\'t compile yet (made by build/update-excludes.py).\n'


def load():
    if not os.path.exists(LIST):
        return []
    return [l.split('#', 1)[0].strip() for l in open(LIST) if l.split('#', 1)[0].strip()]


def save(names):
    with open(LIST, 'w') as f:
        f.write(HEADER + ''.join(n + '\n' for n in sorted(set(names))))


def converge(excluded):
    """Compiles, excluding each file with an error, until the build compiles; returns the list or None."""
    save(excluded)
    for rnd in range(60):
        r = subprocess.run(['mvn', '-B', '-o', 'compile'], cwd=ROOT, capture_output=True, text=True)
        with open(os.path.join(ROOT, 'target', 'update-excludes.log'), 'w') as f:
            f.write(r.stdout)
        if r.returncode == 0:
            return excluded
        bad = set()
        for line in r.stdout.splitlines():
            if line.startswith('[ERROR]'):
                m = re.search(r'src-filtered/([^\s:\[]+\.(?:kt|java))', line)
                if m:
                    bad.add(m.group(1))
        new = bad - set(excluded)
        print(f'round {rnd}: {len(new)} more files excluded', flush=True)
        if not new:
            print('the build fails for another reason: see target/update-excludes.log')
            return None
        excluded += sorted(new)
        save(excluded)
    return None


def main():
    excluded = converge(load() if '--keep' in sys.argv else [])
    # A file left out early (its error came from another file that was left out later) may compile now:
    # put back the Kotlin files, then the Java files, and converge again, while that brings files in.
    while excluded is not None:
        before = len(excluded)
        for ext in ('.kt', '.java'):
            if excluded is not None:
                excluded = converge([n for n in excluded if not n.endswith(ext)])
        if excluded is None or len(excluded) >= before:
            break
    if excluded is None:
        return 1
    print(f'build compiles: {len(excluded)} source files excluded')
    return 0


if __name__ == '__main__':
    sys.exit(main())
