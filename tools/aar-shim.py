#!/usr/bin/env python3
"""Makes every AAR usable as a plain jar dependency in Maven.

Gradle-published POMs (androidx, coil, voyager, haze, dagger ...) name most AAR dependencies
without <type>aar</type>, so Maven asks for g:a:v:jar, which does not exist, and resolution
stops.  This script runs `mvn dependency:resolve` on the project, and for every g:a:jar:v that
could not be found it fetches g:a:v:aar (one batched Maven call through a throw-away POM),
and writes the AAR's classes.jar (merged with its libs/*.jar) into the local repository as
g/a/v/a-v.jar, marked as locally installed in _remote.repositories.  It repeats until the
project resolves.  After that every AAR is an ordinary jar on Maven's compile and test class
paths, transitively, with normal version mediation, and the .aar sits beside it for resources.

Usage: python3 tools/aar-shim.py [project dir]   (run before `mvn ...`; cheap when nothing is missing)
"""
import os, re, subprocess, sys, tempfile, zipfile, shutil

proj = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
mvn = os.environ.get('MVN', 'mvn')
repo = re.sub(r'\x1b\[[0-9;]*m', '', subprocess.run(
    [mvn, '-B', '-q', '-Dstyle.color=never', 'help:evaluate', '-Dexpression=settings.localRepository', '-DforceStdout'],
    cwd=proj, capture_output=True, text=True).stdout).strip() or os.path.expanduser('~/.m2/repository')

def missing_jars():
    r = subprocess.run([mvn, '-B', 'dependency:resolve', '-Dsilent=true'], cwd=proj, capture_output=True, text=True)
    out = r.stdout + r.stderr
    if r.returncode == 0:
        return set(), out
    err = '\n'.join(l.split('could not be resolved:', 1)[-1].split('Could not find artifact', 1)[-1]
                    for l in out.splitlines() if l.startswith('[ERROR]') and
                    ('could not be resolved' in l or 'Could not find artifact' in l))
    coords = set(re.findall(r'[\w.\-]+:[\w.\-]+:jar:(?:[\w.\-]+:)?[\w.\-]*\d[\w.\-]*', err))
    if not coords:
        return None, out
    return coords, out

def fetch_aars(coords):
    deps = []
    for c in coords:
        p = c.split(':')
        g, a, v = p[0], p[1], p[-1]
        deps.append(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                    f'<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                    f'</exclusion></exclusions></dependency>')
    d = tempfile.mkdtemp()
    open(os.path.join(d, 'pom.xml'), 'w').write(
        '<project><modelVersion>4.0.0</modelVersion><groupId>shim</groupId><artifactId>shim</artifactId>'
        '<version>1</version><packaging>pom</packaging><dependencies>' + ''.join(deps) + '</dependencies></project>')
    r = subprocess.run([mvn, '-B', '-q', 'dependency:resolve', '-Dsilent=true'], cwd=d, capture_output=True, text=True)
    shutil.rmtree(d)
    return r.returncode == 0, r.stdout + r.stderr

def shim(c):
    p = c.split(':')
    g, a, v = p[0], p[1], p[-1]
    base = os.path.join(repo, *g.split('.'), a, v)
    aar = os.path.join(base, f'{a}-{v}.aar')
    jar = os.path.join(base, f'{a}-{v}.jar')
    if not os.path.isfile(aar):
        if os.path.isfile(os.path.join(base, f'{a}-{v}.pom')) and 'kotlin-multiplatform' in \
                ''.join(os.listdir(base)) + open(os.path.join(base, f'{a}-{v}.pom')).read():
            pass
        return False
    seen = set()
    with zipfile.ZipFile(aar) as z, zipfile.ZipFile(jar + '.tmp', 'w', zipfile.ZIP_DEFLATED) as out:
        inner = [n for n in z.namelist() if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]
        for n in inner:
            with z.open(n) as f, tempfile.TemporaryFile() as t:
                shutil.copyfileobj(f, t); t.seek(0)
                with zipfile.ZipFile(t) as cj:
                    for e in cj.infolist():
                        if e.filename in seen or e.filename == 'META-INF/MANIFEST.MF':
                            continue
                        seen.add(e.filename)
                        out.writestr(e, cj.read(e.filename))
    os.replace(jar + '.tmp', jar)
    rr = os.path.join(base, '_remote.repositories')
    line = f'{a}-{v}.jar>=\n'
    if not os.path.isfile(rr) or line not in open(rr).read():
        open(rr, 'a').write(line)
    return True

def vkey(v):
    return [(0, int(x)) if x.isdigit() else (1, x) for x in re.split(r'[.\-]', v)]

def check_versions():
    """An AAR named with <type>aar</type> in one POM and without it in another is two keys
    for Maven: only the jar key is on the class path. Warn where that jar is older."""
    f = os.path.join(proj, 'target', 'aar-shim-deps.txt')
    subprocess.run([mvn, '-B', '-q', 'dependency:list', '-DoutputFile=' + f, '-DincludeScope=test'],
                   cwd=proj, capture_output=True, text=True)
    seen = {}
    for l in open(f):
        p = l.strip().split(':')
        if len(p) >= 5:
            seen.setdefault((p[0], p[1]), {}).setdefault(p[2], set()).add(p[-2] if len(p) == 6 else p[3])
    bad = []
    for (g, a), t in sorted(seen.items()):
        if 'jar' in t and 'aar' in t:
            j, r = max(t['jar'], key=vkey), max(t['aar'], key=vkey)
            if vkey(j) < vkey(r):
                bad.append(f'      <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{r}</version></dependency>')
    if bad:
        print('aar-shim: WARNING: these jars on the class path are older than the AAR another POM asks for;')
        print('          add to <dependencyManagement> (then run this script again):')
        print('\n'.join(bad))

def strip_aar_types():
    """androidx POMs name their api (compile-scope) AAR deps as <type>aar</type>: for Maven that
    is a different key than the jar key, it is never on a class path, and it escapes version
    mediation with the jar key.  Rewrite those POMs in the local repository to plain jar deps."""
    n = 0
    for root, _, files in os.walk(repo):
        for fn in files:
            if fn.endswith('.pom'):
                f = os.path.join(root, fn)
                s = open(f, encoding='utf-8', errors='replace').read()
                if '<type>aar</type>' in s:
                    open(f, 'w', encoding='utf-8').write(re.sub(r'\s*<type>aar</type>', '', s))
                    n += 1
    return n

for round_ in range(30):
    stripped = strip_aar_types()
    if stripped:
        print(f'aar-shim: round {round_}: removed <type>aar</type> from {stripped} POMs')
    miss, out = missing_jars()
    if miss is None:
        # POMs fetched by this resolution may still name <type>aar</type> (a version conflict
        # between the aar and jar keys): strip them and resolve again
        if strip_aar_types():
            continue
        sys.stderr.write(out[-4000:]); sys.exit('aar-shim: resolution failed for another reason (see above)')
    if not miss:
        print(f'aar-shim: project resolves (round {round_})')
        check_versions()
        sys.exit(0)
    ok, log = fetch_aars(miss)
    made = [c for c in sorted(miss) if shim(c)]
    print(f'aar-shim: round {round_}: {len(miss)} missing jars, {len(made)} made from AARs')
    if not made:
        sys.stderr.write(log[-4000:])
        sys.exit('aar-shim: these have neither jar nor aar: ' + ', '.join(sorted(miss)))
sys.exit('aar-shim: gave up after 30 rounds')
