#!/usr/bin/env python3
"""Copies src/main/java into <out>, less the files that out-of-build.txt names (one path a line,
relative to the project root; '#' starts a comment). Those are first-commit files that do not
compile yet; the README says why. Files no longer in the list come back on the next build.
Usage: python3 tools/sources.py <basedir> <out>"""
import os, shutil, sys

base, out = sys.argv[1], sys.argv[2]
listed = set()
lst = os.path.join(base, 'out-of-build.txt')
if os.path.exists(lst):
    for line in open(lst, encoding='utf-8'):
        line = line.split('#', 1)[0].strip()
        if line:
            listed.add(line)
src = os.path.join(base, 'src', 'main', 'java')
shutil.rmtree(out, ignore_errors=True)
kept = 0
for root, _, files in os.walk(src):
    for f in files:
        p = os.path.join(root, f)
        rel = os.path.relpath(p, base).replace(os.sep, '/')
        if rel in listed:
            listed.discard(rel)
            continue
        d = os.path.join(out, os.path.relpath(root, src))
        os.makedirs(d, exist_ok=True)
        shutil.copy2(p, d)
        kept += 1
if listed:
    sys.exit('sources.py: out-of-build.txt names files that do not exist: ' + ', '.join(sorted(listed)))
print(f'sources.py: {kept} source files in the build')
