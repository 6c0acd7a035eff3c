#!/usr/bin/env python3
"""Stand-in for the host's newer Android framework resources, for aapt v1 only.
Dev-time helper (run once, output is committed): writes stubs/android-stub/, a tiny
resource package named "android" (package id 0x01) declaring every public framework
resource of android-all (API 35) that Debian's API-29 framework-res.apk lacks, at its
real public id.  Passed as a second -I to aapt v1, it lets library resources that use
e.g. android:lStar or @android:color/system_neutral1_600 compile.
usage: gen_android_stub.py <android-all.jar> <framework-res.apk> stubs/android-stub"""
import re, subprocess, sys, zipfile, os
jar, fwres, out = sys.argv[1:4]
TYPES = ['attr', 'color', 'id', 'dimen', 'bool', 'string', 'array', 'drawable', 'integer', 'fraction', 'style']
have = set()
dump = subprocess.run(['aapt', 'dump', 'resources', fwres], capture_output=True, text=True).stdout
for m in re.finditer(r'spec resource 0x[0-9a-f]+ android:(\w+)/([\w.]+)', dump):
    have.add((m.group(1), m.group(2).replace('.', '_')))
rows = []
for t in TYPES:
    jp = subprocess.run(['javap', '-cp', jar, '-constants', f'android.R${t}'], capture_output=True, text=True).stdout
    for m in re.finditer(r'public static final int (\w+) = (-?\d+);', jp):
        name, rid = m.group(1), int(m.group(2)) & 0xffffffff
        if (t, name) not in have:
            rows.append((rid, t, name))
rows.sort()
body = {
    'attr': lambda n: f'<attr name="{n}" format="float"/>' if n == 'lStar' else f'<attr name="{n}"/>',
    'color': lambda n: f'<color name="{n}">#00000000</color>',
    'id': lambda n: f'<item type="id" name="{n}"/>',
    'dimen': lambda n: f'<dimen name="{n}">0dp</dimen>',
    'bool': lambda n: f'<bool name="{n}">false</bool>',
    'string': lambda n: f'<string name="{n}">stub</string>',
    'array': lambda n: f'<array name="{n}"/>',
    'drawable': lambda n: f'<drawable name="{n}">#00000000</drawable>',
    'integer': lambda n: f'<integer name="{n}">0</integer>',
    'fraction': lambda n: f'<fraction name="{n}">0%</fraction>',
    'style': lambda n: f'<style name="{n.replace("_", ".")}"/>',
}
os.makedirs(os.path.join(out, 'res', 'values'), exist_ok=True)
with open(os.path.join(out, 'AndroidManifest.xml'), 'w') as f:
    f.write('<!-- stand-in "android" resource package for aapt v1, see gen_android_stub.py -->\n'
            '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
with open(os.path.join(out, 'res', 'values', 'public.xml'), 'w') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- stand-in written by stubs/android-stub/gen_android_stub.py: public android resources of API 30..35\n'
            '     missing from Debian framework-res.apk (API 29); values are placeholders, ids are the real ones -->\n<resources>\n')
    for rid, t, n in rows:
        f.write(f'  {body[t](n)}\n  <public type="{t.replace("_", ".")}" name="{n.replace("_", ".") if t == "style" else n}" id="0x{rid:08x}"/>\n')
    f.write('</resources>\n')
print(len(rows), 'entries', {t: sum(1 for r in rows if r[1] == t) for t in TYPES})
