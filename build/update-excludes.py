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


def main():
    excluded = load() if '--keep' in sys.argv else []
    save(excluded)
    for rnd in range(60):
        r = subprocess.run(['mvn', '-B', '-o', 'compile'], cwd=ROOT, capture_output=True, text=True)
        with open(os.path.join(ROOT, 'target', 'update-excludes.log'), 'w') as f:
            f.write(r.stdout)
        if r.returncode == 0:
            m = re.search(r'prepare: (\d+) source files', r.stdout)
            print(f'build compiles: {m.group(1) if m else "?"} source files in, {len(excluded)} excluded')
            return 0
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
            return 1
        excluded += sorted(new)
        save(excluded)
    return 1


if __name__ == '__main__':
    sys.exit(main())
