#!/usr/bin/env python3
"""Packages the app's resources for Robolectric with Debian's aapt (v1), keeping the ids of the given R.java files.

Run by build/prepare.py as `resources.py <aar-name> ...` (folders under target/aars). Produces:
  target/resources.ap_                      resources.arsc, binary manifest, compiled res/, assets
  target/generated-sources/r/               R.java of each library package (not of com.bravazo.*)
  target/test-classes/com/android/tools/test_config.properties
Work files go to target/res-build/. See /work/shared/BUILD.md ("Resources with Debian's aapt").

Steps:
 1. A small package named "android" with the framework names of API 30-35 (android-all 15's android.R less
    framework-res 29), with their real ids, built with `aapt -x` and given as a second -I.
 2. Copies of the library res/ dirs with the aapt2-only syntax rewritten (<id>, <macro>, <aapt:attr>,
    `30%` dimens, format= on android: attrs of styleables).
 3. public.xml generated from the given R.java files (anim and attr swapped, since aapt v1 wants attr first),
    id declarations, and placeholders for every given name that no res dir defines (target/res-build/gen/res).
 4. aapt package: -S gen, src/main/res, libraries (dependents before dependencies), --auto-add-overlay.
 5. The anim/attr type bytes are swapped back in the apk (arsc and every binary XML) and in R.txt.
 6. Library R.java files from R.txt, each limited to the names of that library's own R.txt.
 7. Check: every field of the given R.java files names, in the apk, a resource of its own type and name;
    every given styleable array holds the ids of its attrs.
"""
import glob, hashlib, os, re, shutil, struct, subprocess, sys, time, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
WORK = os.path.join(TARGET, 'res-build')
AARS = os.path.join(TARGET, 'aars')
APP_RES = os.path.join(ROOT, 'src', 'main', 'res')
APP_ASSETS = os.path.join(ROOT, 'src', 'main', 'assets')
MANIFEST = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
APP_PACKAGE = 'com.bravazo.flickfolio'
GIVEN_R = [os.path.join(ROOT, 'src', 'main', 'java', 'com', 'bravazo', p, 'R.java')
           for p in ('flickfolio', 'sharedlibrary')]
GIVEN_PACKAGES = ('com.bravazo.flickfolio', 'com.bravazo.sharedlibrary')
OUT_APK = os.path.join(TARGET, 'resources.ap_')
OUT_R = os.path.join(TARGET, 'generated-sources', 'r')
OUT_CONFIG = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
AAPT = 'aapt'
FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'
ANDROID_ALL_GLOB = os.path.expanduser('~/.m2/repository/org/robolectric/android-all/15-robolectric-*/android-all-15-robolectric-*.jar')
M2 = os.path.expanduser('~/.m2/repository')
ANIM, ATTR = 0x01, 0x04  # type bytes of the given R; swapped while aapt runs
FILE_TYPES = ('anim', 'animator', 'color', 'drawable', 'font', 'interpolator', 'layout', 'menu', 'mipmap',
              'navigation', 'raw', 'transition', 'xml')
ARRAY_TAGS = ('array', 'string-array', 'integer-array')
VALUE_TAGS = ('string', 'color', 'dimen', 'bool', 'integer', 'fraction', 'style', 'plurals', 'attr',
              'drawable', 'id')


def log(msg):
    print('resources: ' + msg, flush=True)


def fail(msg):
    sys.exit('resources: ERROR: ' + msg)


# ---------------------------------------------------------------------------------------------------------
# Binary resource formats (resources.arsc, binary XML)

RES_STRING_POOL, RES_TABLE, RES_XML = 0x0001, 0x0002, 0x0003
RES_XML_START_ELEMENT, RES_XML_CDATA, RES_XML_RESOURCE_MAP = 0x0102, 0x0104, 0x0180
RES_TABLE_PACKAGE, RES_TABLE_TYPE, RES_TABLE_TYPE_SPEC = 0x0200, 0x0201, 0x0202
REF_TYPES = (0x01, 0x02, 0x07, 0x08)  # reference, attribute, dynamic reference, dynamic attribute


def read_pool(data, off):
    """Strings of the string pool chunk at off."""
    _, hsize, _size, count, _styles, flags, start, _sstart = struct.unpack_from('<HHIIIIII', data, off)
    utf8 = flags & 0x100
    offs = struct.unpack_from('<%dI' % count, data, off + hsize)
    base = off + start
    out = []
    for o in offs:
        p = base + o
        if utf8:
            n = data[p]; p += 1
            if n & 0x80:
                p += 1
            n = data[p]; p += 1
            if n & 0x80:
                n = ((n & 0x7f) << 8) | data[p]; p += 1
            out.append(data[p:p + n].decode('utf-8', 'replace'))
        else:
            n = struct.unpack_from('<H', data, p)[0]; p += 2
            if n & 0x8000:
                n = ((n & 0x7fff) << 16) | struct.unpack_from('<H', data, p)[0]; p += 2
            out.append(data[p:p + 2 * n].decode('utf-16-le', 'replace'))
    return out


def iter_chunks(data, start, end):
    p = start
    while p + 8 <= end:
        ctype, hsize, size = struct.unpack_from('<HHI', data, p)
        if size < 8:
            break
        yield p, ctype, hsize, size
        p += size


def type_entries(data, off, hsize):
    """(entry index, absolute offset) of the entries of the RES_TABLE_TYPE chunk at off."""
    tid, flags, _res, count, estart = struct.unpack_from('<BBHII', data, off + 8)
    base = off + estart
    if flags & 0x01:  # sparse
        for i in range(count):
            idx, o = struct.unpack_from('<HH', data, off + hsize + 4 * i)
            yield idx, base + o * 4
    elif flags & 0x02:  # 16-bit offsets
        for i in range(count):
            o = struct.unpack_from('<H', data, off + hsize + 2 * i)[0]
            if o != 0xffff:
                yield i, base + o * 4
    else:
        for i in range(count):
            o = struct.unpack_from('<I', data, off + hsize + 4 * i)[0]
            if o != 0xffffffff:
                yield i, base + o


def read_table(data, types=None, want_bags=False):
    """{package id: {'name', 'types': {type id: type name}, 'res': {res id: (type, name)}, 'bags': {res id: ...}}}.
    types limits the entries read to these type names; bags (default config) only with want_bags."""
    _, hsize, size, _npk = struct.unpack_from('<HHII', data, 0)
    pkgs = {}
    for p, ctype, phs, psize in iter_chunks(data, hsize, size):
        if ctype != RES_TABLE_PACKAGE:
            continue
        pid = struct.unpack_from('<I', data, p + 8)[0]
        pname = data[p + 12:p + 12 + 256].decode('utf-16-le').split('\0')[0]
        tstr, _lpt, kstr = struct.unpack_from('<III', data, p + 268)
        tnames = read_pool(data, p + tstr)
        keys = read_pool(data, p + kstr)
        pk = pkgs.setdefault(pid, {'name': pname, 'types': {}, 'res': {}, 'bags': {}})
        for i, t in enumerate(tnames):
            pk['types'].setdefault(i + 1, t)  # several chunks of one package (staged ids): first wins
        for c, ct, chs, csize in iter_chunks(data, p + phs, p + psize):
            if ct != RES_TABLE_TYPE:
                continue
            tid = data[c + 8]
            tname = tnames[tid - 1]
            if types is not None and tname not in types:
                continue
            default_config = not any(data[c + 20 + 4:c + chs])  # ResTable_config after its size field
            for idx, e in type_entries(data, c, chs):
                esize, eflags, key = struct.unpack_from('<HHI', data, e)
                if eflags & 0x08:  # compact entry: the key is the first field
                    key, esize = esize, 8
                rid = (pid << 24) | (tid << 16) | idx
                pk['res'].setdefault(rid, (tname, keys[key]))
                if want_bags and default_config and eflags & 1:
                    parent, count = struct.unpack_from('<II', data, e + 8)
                    items = []
                    for k in range(count):
                        name, _vs, _r0, vtype, vdata = struct.unpack_from('<IHBBI', data, e + esize + 12 * k)
                        items.append((name, vtype, vdata))
                    pk['bags'][rid] = items
    return pkgs


# placeholder values of the value types, by type (%(n)s: the name)
VALUE_PLACEHOLDERS = {
    'string': '<string name="%(n)s">%(n)s</string>',
    'dimen': '<dimen name="%(n)s">0dp</dimen>',
    'style': '<style name="%(n)s"/>',
    'integer': '<integer name="%(n)s">0</integer>',
    'bool': '<bool name="%(n)s">false</bool>',
    'fraction': '<fraction name="%(n)s">0%%</fraction>',
    'array': '<array name="%(n)s"/>',
    'plurals': '<plurals name="%(n)s"><item quantity="other">%(n)s</item></plurals>',
}


def swap_id(v):
    if v >> 24 == 0x7f:
        t = (v >> 16) & 0xff
        if t == ANIM:
            return (v & 0xff00ffff) | (ATTR << 16)
        if t == ATTR:
            return (v & 0xff00ffff) | (ANIM << 16)
    return v


def swap_value(data, p):
    """Swaps the Res_value at p if it is a reference."""
    if data[p + 3] in REF_TYPES:
        v = struct.unpack_from('<I', data, p + 4)[0]
        w = swap_id(v)
        if w != v:
            struct.pack_into('<I', data, p + 4, w)


def swap_arsc(data):
    data = bytearray(data)
    _, hsize, size, _ = struct.unpack_from('<HHII', data, 0)
    for p, ctype, phs, psize in iter_chunks(data, hsize, size):
        if ctype != RES_TABLE_PACKAGE or struct.unpack_from('<I', data, p + 8)[0] != 0x7f:
            continue
        tstr = struct.unpack_from('<I', data, p + 268)[0]
        # type string pool: swap the offsets of strings ANIM-1 and ATTR-1
        sp = p + tstr
        shs = struct.unpack_from('<H', data, sp + 2)[0]
        a, b = sp + shs + 4 * (ANIM - 1), sp + shs + 4 * (ATTR - 1)
        oa, ob = struct.unpack_from('<I', data, a)[0], struct.unpack_from('<I', data, b)[0]
        struct.pack_into('<I', data, a, ob)
        struct.pack_into('<I', data, b, oa)
        for c, ct, chs, csize in iter_chunks(data, p + phs, p + psize):
            if ct in (RES_TABLE_TYPE, RES_TABLE_TYPE_SPEC):
                tid = data[c + 8]
                if tid in (ANIM, ATTR):
                    data[c + 8] = ATTR if tid == ANIM else ANIM
            if ct != RES_TABLE_TYPE:
                continue
            for _idx, e in type_entries(data, c, chs):
                esize, eflags, _key = struct.unpack_from('<HHI', data, e)
                if eflags & 1:
                    parent, count = struct.unpack_from('<II', data, e + 8)
                    struct.pack_into('<I', data, e + 8, swap_id(parent))
                    for k in range(count):
                        m = e + esize + 12 * k
                        struct.pack_into('<I', data, m, swap_id(struct.unpack_from('<I', data, m)[0]))
                        swap_value(data, m + 4)
                else:
                    swap_value(data, e + esize)
    return bytes(data)


def swap_xml(data):
    data = bytearray(data)
    hsize, size = struct.unpack_from('<HI', data, 2)
    for p, ctype, chs, csize in iter_chunks(data, hsize, min(size, len(data))):
        if ctype == RES_XML_RESOURCE_MAP:
            for q in range(p + chs, p + csize, 4):
                struct.pack_into('<I', data, q, swap_id(struct.unpack_from('<I', data, q)[0]))
        elif ctype == RES_XML_START_ELEMENT:
            ext = p + chs
            astart, asize, acount = struct.unpack_from('<HHH', data, ext + 8)
            for i in range(acount):
                swap_value(data, ext + astart + asize * i + 12)
        elif ctype == RES_XML_CDATA:
            swap_value(data, p + chs + 4)
    return bytes(data)


def is_binary_xml(data):
    return len(data) >= 8 and struct.unpack_from('<HH', data, 0) == (RES_XML, 8)


def swap_apk(src, dst):
    tmp = dst + '.tmp'
    with zipfile.ZipFile(src) as zin, zipfile.ZipFile(tmp, 'w') as zout:
        for info in zin.infolist():
            data = zin.read(info)
            if info.filename == 'resources.arsc':
                data = swap_arsc(data)
            elif (info.filename.startswith('res/') or info.filename == 'AndroidManifest.xml') and is_binary_xml(data):
                data = swap_xml(data)
            zout.writestr(info, data, compress_type=info.compress_type)
    os.replace(tmp, dst)


# ---------------------------------------------------------------------------------------------------------
# The given R.java files

def parse_given():
    """({(type, field): id}, {styleable: [ids]}, {styleable index field: index})."""
    fields, arrays, indexes = {}, {}, {}
    for path in GIVEN_R:
        cls = None
        text = open(path, encoding='utf-8').read()
        for m in re.finditer(r'class\s+(\w+)\s*\{|public\s+static\s+final\s+int(\[\])?\s+(\w+)\s*=\s*([^;]+);', text):
            if m.group(1):
                cls = m.group(1)
                continue
            name, value = m.group(3), m.group(4).strip()
            if m.group(2):
                arrays[name] = [v.strip() for v in value.strip('{} \n').split(',') if v.strip()]
            elif cls == 'styleable':
                indexes[name] = int(value, 0)
            else:
                v = int(value, 0)
                if fields.get((cls, name), v) != v:
                    fail('%s.%s has two ids in the given R files' % (cls, name))
                fields[(cls, name)] = v
    styleables = {}
    for name, items in arrays.items():
        ids = []
        for it in items:
            m = re.fullmatch(r'(?:[\w.]*\bR\.)?attr\.(\w+)', it)
            if m:
                ids.append(fields[('attr', m.group(1))])
            else:
                ids.append(int(it, 0))
        styleables[name] = ids
    return fields, styleables, indexes


# ---------------------------------------------------------------------------------------------------------
# The "android" compatibility package (framework names of API 30-35)

def class_int_fields(data):
    """{field name: int} of the static final int fields (ConstantValue) of a class file."""
    p = 10
    count = struct.unpack_from('>H', data, 8)[0]
    pool = [None] * count
    i = 1
    while i < count:
        tag = data[p]
        if tag == 1:
            n = struct.unpack_from('>H', data, p + 1)[0]
            pool[i] = data[p + 3:p + 3 + n].decode('utf-8', 'replace')
            p += 3 + n
        elif tag == 3:
            pool[i] = struct.unpack_from('>i', data, p + 1)[0]
            p += 5
        elif tag in (4, 9, 10, 11, 12, 17, 18):
            p += 5
        elif tag in (5, 6):
            p += 9
            i += 1
        elif tag in (7, 8, 16, 19, 20):
            p += 3
        elif tag == 15:
            p += 4
        else:
            raise ValueError('constant pool tag %d' % tag)
        i += 1
    p += 6
    nif = struct.unpack_from('>H', data, p)[0]
    p += 2 + 2 * nif
    nf = struct.unpack_from('>H', data, p)[0]
    p += 2
    out = {}
    for _ in range(nf):
        _acc, ni, di, na = struct.unpack_from('>HHHH', data, p)
        p += 8
        for _ in range(na):
            an, alen = struct.unpack_from('>HI', data, p)
            if pool[an] == 'ConstantValue' and pool[di] == 'I':
                out[pool[ni]] = pool[struct.unpack_from('>H', data, p + 6)[0]]
            p += 6 + alen
    return out


JAVA_KEYWORDS = set('''abstract assert boolean break byte case catch char class const continue default do double
else enum extends final finally float for goto if implements import instanceof int interface long native new
package private protected public return short static strictfp super switch synchronized this throw throws
transient try void volatile while true false null'''.split())
ATTR_FORMATS = [(0x01, 'reference'), (0x02, 'string'), (0x04, 'integer'), (0x08, 'boolean'), (0x10, 'color'),
                (0x20, 'float'), (0x40, 'dimension'), (0x80, 'fraction')]


def build_compat(android_all):
    out_apk = os.path.join(WORK, 'android-compat.apk')
    if stamp_newer(out_apk, [android_all, FRAMEWORK_RES, __file__]):
        return out_apk
    log('building the android compatibility package (API 30-35 names)')
    with zipfile.ZipFile(android_all) as z:
        r35 = {}
        for n in z.namelist():
            m = re.fullmatch(r'android/R\$(\w+)\.class', n)
            if m and m.group(1) != 'styleable':
                for f, v in class_int_fields(z.read(n)).items():
                    r35[(m.group(1), f)] = v
        arsc35 = z.read('resources.arsc')
    with zipfile.ZipFile(FRAMEWORK_RES) as z:
        fw29 = read_table(z.read('resources.arsc'))
    have = set(fw29[1]['res'].values())
    missing = {k: v for k, v in r35.items() if k not in have}
    # the real attr definitions (format, enum and flag values) from android-all 15's own resources.arsc
    t35 = read_table(arsc35, types=('attr', 'id'), want_bags=True)[1]
    d = os.path.join(WORK, 'compat')
    shutil.rmtree(d, ignore_errors=True)
    res = os.path.join(d, 'res')
    os.makedirs(os.path.join(res, 'values'))
    values, public = [], []
    for (t, name), rid in sorted(missing.items(), key=lambda kv: kv[1]):
        public.append('  <public type="%s" name="%s" id="0x%08x"/>' % (t, name, rid))
        if t == 'attr':
            bag = t35['bags'].get(rid, [])
            fmt = next((vd for n, vt, vd in bag if n == 0x01000000), 0xffff)
            kids = []
            kind = 'enum' if fmt & 0x10000 else 'flag' if fmt & 0x20000 else None
            for n, vt, vd in bag:
                if n >> 24 != 0x01 or n & 0xffff0000 == 0x01000000:
                    continue
                sym = t35['res'].get(n, (None, None))[1]
                if kind and sym and sym not in JAVA_KEYWORDS:  # aapt v1 makes ids of them
                    kids.append('    <%s name="%s" value="0x%x"/>' % (kind, sym, vd))
            fmts = '|'.join(f for bit, f in ATTR_FORMATS if fmt & bit) if fmt != 0xffff else ''
            fattr = ' format="%s"' % fmts if fmts else ''
            if kids:
                values.append('  <attr name="%s"%s>\n%s\n  </attr>' % (name, fattr, '\n'.join(kids)))
            else:
                values.append('  <attr name="%s"%s/>' % (name, fattr))
        elif t == 'id':
            values.append('  <item type="id" name="%s"/>' % name)
        elif t == 'color':
            values.append('  <color name="%s">#ff000000</color>' % name)
        elif t in VALUE_PLACEHOLDERS:
            values.append('  ' + VALUE_PLACEHOLDERS[t] % {'n': name})
        else:  # file resources
            os.makedirs(os.path.join(res, t), exist_ok=True)
            if t == 'raw':
                open(os.path.join(res, t, name + '.txt'), 'w').write(name + '\n')
            else:
                open(os.path.join(res, t, name + '.xml'), 'w').write('<compat-%s/>\n' % t)
    with open(os.path.join(res, 'values', 'values.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n%s\n</resources>\n' % '\n'.join(values))
    with open(os.path.join(res, 'values', 'public.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n%s\n</resources>\n' % '\n'.join(public))
    manifest = os.path.join(d, 'AndroidManifest.xml')
    open(manifest, 'w').write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    run([AAPT, 'package', '-f', '-x', '-M', manifest, '-S', res, '-F', out_apk + '.tmp'])
    os.replace(out_apk + '.tmp', out_apk)
    log('compatibility package: %d names' % len(missing))
    return out_apk


# ---------------------------------------------------------------------------------------------------------
# Libraries: order, rewritten copies

def aar_version(name):
    for f in os.listdir(os.path.join(TARGET, 'aar')):
        if f.startswith(name + '-') and f.endswith('.aar') and f[len(name) + 1:][:1].isdigit():
            return f[len(name) + 1:-4]
    return None


def pom_deps(name):
    """group:artifact of the dependencies named by the library's POM in ~/.m2, or None."""
    version = aar_version(name)
    parts = name.split('.')
    for i in range(len(parts) - 1, 0, -1):
        group, artifact = '.'.join(parts[:i]), '.'.join(parts[i:])
        base = os.path.join(M2, *group.split('.'), artifact)
        poms = glob.glob(os.path.join(base, version or '*', '%s-*.pom' % artifact))
        if poms:
            text = open(sorted(poms)[-1], encoding='utf-8', errors='replace').read()
            text = re.sub(r'<dependencyManagement>.*?</dependencyManagement>', '', text, flags=re.S)
            deps = set()
            for dep in re.findall(r'<dependency>(.*?)</dependency>', text, re.S):
                g = re.search(r'<groupId>\s*([^<\s]+)', dep)
                a = re.search(r'<artifactId>\s*([^<\s]+)', dep)
                if g and a:
                    deps.add('%s.%s' % (g.group(1), a.group(1)))
            return deps
    return None


def order_libraries(names):
    """Dependents before dependencies (POM dependencies, transitively), else alphabetical.
    Libraries without a POM (renamed ones) come first."""
    present = set(names)
    androidx = {n for n in names if n.startswith('androidx.') or n.startswith('com.google.android.material.')}
    deps, poms = {}, {n: pom_deps(n) for n in names}
    for n in names:
        d = poms[n]
        if d is None:  # no POM (a renamed library): before every library that has one
            deps[n] = {m for m in names if m != n and poms[m] is not None}
            continue
        # old support-library POMs (jetified AARs): before AndroidX
        deps[n] = (d & present) | (androidx if any(x.startswith('com.android.support.') for x in d) else set())
    order, state = [], {}

    def visit(n):  # post-order: dependencies first
        if state.get(n) == 2:
            return
        if state.get(n) == 1:
            return  # cycle: ignore
        state[n] = 1
        for d in sorted(deps[n]):
            visit(d)
        state[n] = 2
        order.append(n)
    for n in sorted(names):
        visit(n)
    return list(reversed(order))


XML_DECL = re.compile(r'<\?xml[^>]*\?>')


def rewrite_values(text, macros):
    """aapt2-only syntax of values files -> aapt v1."""
    text = re.sub(r'<macro\b[^>]*>.*?</macro>|<macro\b[^>]*/>', '', text, flags=re.S)
    text = re.sub(r'<id\b([^>]*?)\s*/>', r'<item type="id"\1/>', text)
    text = re.sub(r'<id\b([^>]*?)>\s*</id>', r'<item type="id"\1/>', text)
    text = re.sub(r'<dimen\b([^>]*)>(\s*-?[0-9.]+%p?\s*)</dimen>', r'<item type="dimen" format="fraction"\1>\2</item>', text)
    text = re.sub(r'(<item\b(?=[^>]*type="dimen")(?![^>]*format=)[^>]*)>(\s*-?[0-9.]+%p?\s*</item>)',
                  r'\1 format="fraction">\2', text)

    def styleable(m):
        return re.sub(r'<attr\b[^>]*\bname="android:[^>]*>',
                      lambda a: re.sub(r'\s+format="[^"]*"', '', a.group(0)), m.group(0))
    text = re.sub(r'<declare-styleable\b.*?</declare-styleable>', styleable, text, flags=re.S)
    return sub_macros(text, macros)


def sub_macros(text, macros):
    if '@macro/' not in text:
        return text
    return re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)


AAPT_ATTR = re.compile(r'<aapt:attr\s+name="([^"]+)"\s*>(.*?)</aapt:attr>', re.S)
INLINE_TYPES = {'android:drawable': 'drawable', 'android:animation': 'animator', 'android:interpolator': 'interpolator',
                'android:src': 'drawable', 'android:background': 'drawable', 'android:color': 'color',
                'android:fillColor': 'color', 'android:strokeColor': 'color'}


TAG = re.compile(r'<!--.*?-->|<(/?)([\w:.-]+)(?:"[^"]*"|[^>"])*?(/?)>', re.S)


def rewrite_inline(text, dirname, stem, out_res):
    """<aapt:attr name="android:X"> children -> resource files of their own (stem__aaptN), referenced from
    the parent element's attribute android:X."""
    qual = dirname[len(dirname.split('-')[0]):]
    ns = ' '.join(sorted(set(re.findall(r'xmlns:\w+="[^"]*"', text))))
    n = 0
    while True:
        m = next((m for m in AAPT_ATTR.finditer(text) if '<aapt:attr' not in m.group(2)), None)
        if m is None:
            break
        stack = []
        for t in TAG.finditer(text, 0, m.start()):
            if t.group(0).startswith('<!--'):
                continue
            if t.group(1):
                stack.pop()
            elif not t.group(3):
                stack.append(t)
        parent = stack[-1]
        attr, body = m.group(1), XML_DECL.sub('', m.group(2)).strip()
        rtype = INLINE_TYPES.get(attr, 'drawable')
        name = '%s__aapt%d' % (stem, n)
        n += 1
        body = re.sub(r'^(<[\w:.-]+)', lambda mm: mm.group(1) + ' ' + ns, body, count=1)
        os.makedirs(os.path.join(out_res, rtype + qual), exist_ok=True)
        with open(os.path.join(out_res, rtype + qual, name + '.xml'), 'w', encoding='utf-8') as f:
            f.write('<?xml version="1.0" encoding="utf-8"?>\n' + body + '\n')
        at = parent.end() - 1
        text = text[:at] + ' %s="@%s/%s"' % (attr, rtype, name) + text[at:m.start()] + text[m.end():]
    return text


def collect_macros(res_dirs):
    macros = {}
    for res in res_dirs:
        for d in sorted(os.listdir(res)):
            if not d.startswith('values'):
                continue
            for f in os.listdir(os.path.join(res, d)):
                if not f.endswith('.xml'):
                    continue
                text = open(os.path.join(res, d, f), encoding='utf-8', errors='replace').read()
                if '<macro' in text:
                    for m in re.finditer(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', text, re.S):
                        macros.setdefault(m.group(1), m.group(2).strip())
    for _ in range(5):  # macros naming macros
        macros = {k: sub_macros(v, macros) for k, v in macros.items()}
    return macros


REWRITE_MARKERS = re.compile(r'<macro\b|@macro/|<id\b|<aapt:attr|<dimen\b[^>]*>\s*-?[0-9.]+%|<attr\b[^>]*name="android:[^>]*format=|<attr\b[^>]*format="[^"]*"[^>]*name="android:')


def needs_rewrite(res):
    for d, _dirs, files in os.walk(res):
        for f in files:
            if f.endswith('.xml'):
                with open(os.path.join(d, f), encoding='utf-8', errors='replace') as fh:
                    if REWRITE_MARKERS.search(fh.read()):
                        return True
    return False


def copy_library(name, src_res, out_res, macros):
    shutil.rmtree(out_res, ignore_errors=True)
    os.makedirs(out_res)
    for d in sorted(os.listdir(src_res)):
        sd = os.path.join(src_res, d)
        if not os.path.isdir(sd):
            continue
        od = os.path.join(out_res, d)
        os.makedirs(od, exist_ok=True)
        for f in os.listdir(sd):
            sf, of = os.path.join(sd, f), os.path.join(od, f)
            if f.endswith('.xml'):
                raw = open(sf, 'rb').read()
                text = raw.decode('utf-8', 'replace')
                new = text
                if d.startswith('values'):
                    new = rewrite_values(text, macros)
                else:
                    new = sub_macros(text, macros)
                    if '<aapt:attr' in new:
                        new = rewrite_inline(new, d, f.split('.')[0], out_res)
                if new != text:
                    with open(of, 'w', encoding='utf-8') as fo:
                        fo.write(new)
                    continue
            try:
                os.link(sf, of)
            except OSError:
                shutil.copy2(sf, of)


# ---------------------------------------------------------------------------------------------------------
# Names defined by res dirs

ID_REF = re.compile(r'@\+?id/([\w.]+)')


def scan_res(res, defined, ids):
    """Adds {(type, name)} defined by a res dir to defined, and ids named in its XML (@+id, @id) to ids."""
    for d in os.listdir(res):
        sd = os.path.join(res, d)
        if not os.path.isdir(sd):
            continue
        rtype = d.split('-')[0]
        for f in os.listdir(sd):
            path = os.path.join(sd, f)
            if rtype == 'values':
                if not f.endswith('.xml'):
                    continue
                try:
                    root = ET.parse(path).getroot()
                except ET.ParseError as e:
                    fail('%s: %s' % (path, e))
                for el in root:
                    tag = el.tag if isinstance(el.tag, str) else ''
                    name = el.get('name')
                    if not name:
                        continue
                    if tag == 'item':
                        t = el.get('type')
                        if t:
                            defined.add((t, name))
                    elif tag in ARRAY_TAGS:
                        defined.add(('array', name))
                    elif tag == 'declare-styleable':
                        for a in el:
                            an = a.get('name')
                            if a.tag == 'attr' and an and not an.startswith('android:'):
                                defined.add(('attr', an))
                                for k in a:
                                    if k.tag in ('enum', 'flag') and k.get('name'):
                                        ids.add(k.get('name'))
                    elif tag in VALUE_TAGS:
                        defined.add((tag, name))
                        if tag == 'attr':
                            for k in el:
                                if k.tag in ('enum', 'flag') and k.get('name'):
                                    ids.add(k.get('name'))
                if b'@' in open(path, 'rb').read():
                    ids.update(ID_REF.findall(open(path, encoding='utf-8', errors='replace').read()))
            elif rtype in FILE_TYPES:
                if f.startswith('.'):
                    continue
                defined.add((rtype, f.split('.')[0]))
                if f.endswith('.xml'):
                    ids.update(ID_REF.findall(open(path, encoding='utf-8', errors='replace').read()))


def mangle(name):
    return re.sub(r'[.:-]', '_', name)


# ---------------------------------------------------------------------------------------------------------
# Generated res: public.xml, id declarations, placeholders

def generate(gen_res, given, defined, ids):
    shutil.rmtree(gen_res, ignore_errors=True)
    os.makedirs(os.path.join(gen_res, 'values'))
    by_type = {}
    for t, n in defined:
        by_type.setdefault(t, {}).setdefault(mangle(n), []).append(n)
    public, values, placeholders = [], [], 0
    given_ids = set()
    for (t, field), rid in sorted(given.items(), key=lambda kv: kv[1]):
        cands = by_type.get(t, {}).get(field, [])
        name = field if field in cands else (sorted(cands)[0] if cands else field)
        pid = rid
        if t == 'anim':
            pid = (rid & 0xff00ffff) | (ATTR << 16)
        elif t == 'attr':
            pid = (rid & 0xff00ffff) | (ANIM << 16)
        public.append('  <public type="%s" name="%s" id="0x%08x"/>' % (t, name, pid))
        if t == 'id':
            given_ids.add(name)
            continue
        if cands:
            continue
        placeholders += 1
        if t == 'color':
            values.append('  <color name="%s">#ffff00ff</color>' % name)
        elif t == 'attr':
            values.append('  <attr name="%s"/>' % name)
        elif t in VALUE_PLACEHOLDERS:
            values.append('  ' + VALUE_PLACEHOLDERS[t] % {'n': name})
        elif t in FILE_TYPES:
            d = os.path.join(gen_res, t)
            os.makedirs(d, exist_ok=True)
            if t == 'raw':
                open(os.path.join(d, name + '.txt'), 'w').write('unwritten raw resource %s\n' % name)
            else:
                open(os.path.join(d, name + '.xml'), 'w').write('<unwritten-%s-%s/>\n' % (t, name.replace('_', '-')))
        else:
            fail('no placeholder for type %s (%s)' % (t, name))
    # every id named anywhere is declared up front (aapt v1 reads @+id in layouts too late for public.xml
    # and forward @id references in library layouts)
    all_ids = sorted(given_ids | ids)
    values += ['  <item type="id" name="%s"/>' % i for i in all_ids if re.fullmatch(r'[A-Za-z_][\w.]*', i)]
    hdr = '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
    with open(os.path.join(gen_res, 'values', 'public.xml'), 'w') as f:
        f.write(hdr + '\n'.join(public) + '\n</resources>\n')
    with open(os.path.join(gen_res, 'values', 'placeholders.xml'), 'w') as f:
        f.write(hdr + '\n'.join(values) + '\n</resources>\n')
    return placeholders


# ---------------------------------------------------------------------------------------------------------
# R.txt -> library R.java

def read_rtxt(path):
    """[(kind, type, name, value text)] of an R.txt."""
    out = []
    if os.path.exists(path):
        for line in open(path, encoding='utf-8'):
            parts = line.strip().split(' ', 3)
            if len(parts) == 4:
                out.append(tuple(parts))
    return out


def swap_rtxt(path):
    text = open(path, encoding='utf-8').read()
    text = re.sub(r'0x7f0[14][0-9a-fA-F]{4}', lambda m: '0x%08x' % swap_id(int(m.group(0), 16)), text)
    open(path, 'w', encoding='utf-8').write(text)


def write_r_java(package, symbols, names):
    """R.java of package holding the symbols of the merged R.txt whose (type, name) are in names."""
    classes = {}
    for kind, t, n, v in symbols:
        if names is not None and (t, n) not in names:
            continue
        if kind == 'int[]':
            line = '    public static final int[] %s = %s;' % (n, v.replace('{ ', '{').replace(' }', '}'))
        else:
            line = '    public static final int %s = %s;' % (n, v)
        classes.setdefault(t, []).append(line)
    d = os.path.join(OUT_R, *package.split('.'))
    os.makedirs(d, exist_ok=True)
    body = ['/* Generated by build/resources.py from aapt\'s R.txt. */', 'package %s;' % package, '',
            'public final class R {', '  private R() {}']
    for t in sorted(classes):
        body.append('  public static final class %s {' % t)
        body.append('    private %s() {}' % t)
        body += classes[t]
        body.append('  }')
    body.append('}')
    with open(os.path.join(d, 'R.java'), 'w', encoding='utf-8') as f:
        f.write('\n'.join(body) + '\n')


def manifest_package(path):
    m = re.search(r'<manifest\b[^>]*?\bpackage\s*=\s*"([^"]+)"', open(path, encoding='utf-8', errors='replace').read(), re.S)
    return m.group(1) if m else None


# ---------------------------------------------------------------------------------------------------------
# Check

def check(apk, given, styleables, indexes, compat_apk):
    with zipfile.ZipFile(apk) as z:
        table = read_table(z.read('resources.arsc'))
    res = table[0x7f]['res']
    errors = []
    for (t, field), rid in sorted(given.items()):
        got = res.get(rid)
        if got is None:
            errors.append('%s.%s = 0x%08x: no resource' % (t, field, rid))
        elif got[0] != t or mangle(got[1]) != field:
            errors.append('%s.%s = 0x%08x: is %s/%s' % (t, field, rid, got[0], got[1]))
    fw = {}
    for p in (FRAMEWORK_RES, compat_apk):
        with zipfile.ZipFile(p) as z:
            fw.update(read_table(z.read('resources.arsc'), types=('attr',))[1]['res'])
    for name, ids in sorted(styleables.items()):
        names = []
        for rid in ids:
            got = res.get(rid) if rid >> 24 == 0x7f else fw.get(rid)
            if got is None or got[0] != 'attr':
                errors.append('styleable %s: 0x%08x is not an attr' % (name, rid))
                names.append(None)
            else:
                names.append(('android_' if rid >> 24 == 1 else '') + mangle(got[1]))
        if ids != sorted(ids):
            errors.append('styleable %s: ids not in ascending order' % name)
        for i, n in enumerate(names):
            if n is not None and indexes.get('%s_%s' % (name, n)) != i:
                errors.append('styleable %s: index field %s_%s != %d' % (name, name, n, i))
    for f, i in indexes.items():
        owner = max((s for s in styleables if f.startswith(s + '_')), key=len, default=None)
        if owner is None or i >= len(styleables[owner]):
            errors.append('styleable index %s = %d: no such array entry' % (f, i))
    return errors, len(res)


# ---------------------------------------------------------------------------------------------------------

def run(cmd, **kw):
    r = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True, **kw)
    if r.returncode != 0:
        # aapt's ResourceType warnings come from the two -I packages named android: noise
        sys.stderr.write('\n'.join(l for l in r.stdout.splitlines() if not l.startswith('ResourceType W')) + '\n')
        fail('%s failed (exit %d)' % (cmd[0] + ' ' + cmd[1], r.returncode))
    return r.stdout


def stamp_newer(out, inputs):
    if not os.path.exists(out):
        return False
    t = os.path.getmtime(out)
    return all(os.path.getmtime(i) <= t for i in inputs if os.path.exists(i))


def tree_signature(paths):
    h = hashlib.sha1()
    for p in paths:
        if not os.path.exists(p):
            h.update(('-' + p).encode())
            continue
        if os.path.isfile(p):
            st = os.stat(p)
            h.update(('%s %d %d\n' % (p, st.st_mtime_ns, st.st_size)).encode())
            continue
        for d, dirs, files in os.walk(p):
            dirs.sort()
            st = os.stat(d)
            h.update(('%s %d\n' % (d, st.st_mtime_ns)).encode())
            for f in sorted(files):
                st = os.stat(os.path.join(d, f))
                h.update(('%s %d %d\n' % (f, st.st_mtime_ns, st.st_size)).encode())
    return h.hexdigest()


def resolve_manifest(out):
    text = open(MANIFEST, encoding='utf-8').read()
    text = text.replace('${applicationId}', APP_PACKAGE)
    left = sorted(set(re.findall(r'\$\{[^}]*\}', text)))
    if left:
        log('warning: manifest placeholders left as they are: ' + ', '.join(left))
    with open(out, 'w', encoding='utf-8') as f:
        f.write(text)


def main(argv):
    t0 = time.time()
    if not shutil.which(AAPT) or not os.path.exists(FRAMEWORK_RES):
        fail('needs Debian\'s aapt and android-framework-res (apt-get install -y aapt android-framework-res)')
    names = [n for n in argv if os.path.isdir(os.path.join(AARS, n))]
    jars = sorted(glob.glob(ANDROID_ALL_GLOB))
    if not jars:
        fail('android-all 15 not found in ~/.m2')
    android_all = jars[-1]
    os.makedirs(WORK, exist_ok=True)
    # inputs unchanged since the last run? (timestamps)
    inputs = [os.path.abspath(__file__), MANIFEST, APP_RES, APP_ASSETS, FRAMEWORK_RES, android_all] + GIVEN_R + \
             [os.path.join(AARS, n + '.stamp') for n in names]
    sig = tree_signature(inputs) + ' ' + ' '.join(names)
    sig_file = os.path.join(WORK, 'inputs.sig')
    outputs = [OUT_APK, OUT_CONFIG, OUT_R]
    if all(os.path.exists(o) for o in outputs) and os.path.exists(sig_file) and open(sig_file).read() == sig:
        log('up to date')
        return
    if os.path.exists(sig_file):
        os.remove(sig_file)

    compat_apk = build_compat(android_all)
    given, styleables, indexes = parse_given()

    libs = [n for n in order_libraries(names) if os.path.isdir(os.path.join(AARS, n, 'res'))
            and any(fs for _d, _s, fs in os.walk(os.path.join(AARS, n, 'res')))]
    lib_src = [os.path.join(AARS, n, 'res') for n in libs]
    app_res = [APP_RES] if os.path.isdir(APP_RES) else []
    macros = collect_macros(app_res + lib_src)
    lib_res = []
    for n, src in zip(libs, lib_src):
        out = os.path.join(WORK, 'libs', n, 'res')
        stamp = os.path.join(WORK, 'libs', n + '.stamp')
        key = '%s %s' % (tree_signature([src, os.path.abspath(__file__)]), hashlib.sha1(repr(sorted(macros.items())).encode()).hexdigest())
        if not (os.path.exists(stamp) and open(stamp).read() == key):
            copy_library(n, src, out, macros)
            open(stamp, 'w').write(key)
        lib_res.append(out)
    app_copy = app_res
    if app_res and needs_rewrite(APP_RES):
        # aapt2-only syntax in the app's res: aapt reads a rewritten copy (error messages name the copy)
        out = os.path.join(WORK, 'app', 'res')
        copy_library('app', APP_RES, out, macros)
        app_copy = [out]
        log('src/main/res has aapt2-only syntax: aapt reads the rewritten copy ' + out)

    defined, ids = set(), set()
    for r in app_copy + lib_res:
        scan_res(r, defined, ids)
    gen_res = os.path.join(WORK, 'gen', 'res')
    placeholders = generate(gen_res, given, defined, ids)

    manifest = os.path.join(WORK, 'AndroidManifest.xml')
    resolve_manifest(manifest)
    rdir = os.path.join(WORK, 'r')
    shutil.rmtree(rdir, ignore_errors=True)
    os.makedirs(rdir)
    raw_apk = os.path.join(WORK, 'resources-unswapped.ap_')
    cmd = [AAPT, 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', manifest,
           '-I', FRAMEWORK_RES, '-I', compat_apk, '-F', raw_apk, '-J', rdir, '-m',
           '--output-text-symbols', rdir]
    for r in [gen_res] + app_copy + lib_res:
        cmd += ['-S', r]
    for a in [APP_ASSETS] + [os.path.join(AARS, n, 'assets') for n in names]:
        if os.path.isdir(a) and os.listdir(a):
            cmd += ['-A', a]
    t1 = time.time()
    out = run(cmd)
    aapt_log = os.path.join(WORK, 'aapt.log')
    with open(aapt_log, 'w') as f:
        f.write(out)
    warnings = [l for l in out.splitlines() if l.startswith('warning') or ': warning' in l]
    log('aapt: %d res dirs, %.1f s, %d warnings (%s)' % (1 + len(app_copy) + len(lib_res), time.time() - t1,
                                                         len(warnings), aapt_log))

    swap_apk(raw_apk, OUT_APK)
    rtxt = os.path.join(rdir, 'R.txt')
    swap_rtxt(rtxt)
    for d, _dirs, files in os.walk(rdir):  # aapt's own R.java (of the app package; not compiled)
        for f in files:
            if f == 'R.java':
                swap_rtxt(os.path.join(d, f))
    symbols = read_rtxt(rtxt)

    # library R classes, each limited to the names of the library's own R.txt
    shutil.rmtree(OUT_R, ignore_errors=True)
    os.makedirs(OUT_R)
    packages = {}
    for n in names:
        mf = os.path.join(AARS, n, 'AndroidManifest.xml')
        pkg = manifest_package(mf) if os.path.exists(mf) else None
        if not pkg or pkg in GIVEN_PACKAGES:
            continue
        lib_symbols = read_rtxt(os.path.join(AARS, n, 'R.txt'))
        if not lib_symbols:
            continue
        packages.setdefault(pkg, set()).update((t, nm) for _k, t, nm, _v in lib_symbols)
    merged_names = {(t, n) for _k, t, n, _v in symbols}
    absent = 0
    for pkg, wanted in sorted(packages.items()):
        write_r_java(pkg, symbols, wanted)
        absent += len(wanted - merged_names)
    if absent:
        log('%d names of library R.txt files are in no res dir here (old appcompat names): left out of their R' % absent)

    errors, count = check(OUT_APK, given, styleables, indexes, compat_apk)
    if errors:
        for e in errors[:50]:
            sys.stderr.write('  ' + e + '\n')
        fail('%d given R fields do not resolve to their own resources (first 50 above)' % len(errors))

    merged = os.path.join(TARGET, 'AndroidManifest.xml')
    shutil.copy2(manifest, merged)
    os.makedirs(os.path.dirname(OUT_CONFIG), exist_ok=True)
    with open(OUT_CONFIG, 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (merged, OUT_APK, APP_PACKAGE))
    open(sig_file, 'w').write(sig)
    log('%d resources, %d given fields checked, %d placeholders, %d library R classes, %.1f s'
        % (count, len(given), placeholders, len(packages), time.time() - t0))


if __name__ == '__main__':
    main(sys.argv[1:])
