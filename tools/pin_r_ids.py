#!/usr/bin/env python3
"""Build step: keeps aapt's resource ids equal to the ones R.java gives.

Writes <out>/values/public.xml, given to aapt as its first -S: a <public> pin for every resource
that res/ defines and R.java names, plus an id item and a pin for every R.id name.
usage: pin_r_ids.py <R.java> <res dir> <out dir>"""
import os, re, sys

r_java, res, out = sys.argv[1:4]
ids, cls = {}, None
for line in open(r_java, encoding='utf-8'):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        cls = m.group(1)
        continue
    m = re.match(r'\s*public static (?:final )?int (\w+) = (-?\d+);', line)
    if m and cls:
        ids[(cls, m.group(1))] = int(m.group(2)) & 0xffffffff

VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'bool': 'bool',
              'integer': 'integer', 'array': 'array', 'string-array': 'array', 'integer-array': 'array',
              'plurals': 'plurals', 'drawable': 'drawable'}
defined = {}  # (type, R name) -> resource name
for folder in sorted(os.listdir(res)):
    kind = folder.split('-')[0]
    for f in sorted(os.listdir(os.path.join(res, folder))):
        if kind != 'values':
            defined[(kind, f.split('.')[0])] = f.split('.')[0]
            continue
        text = open(os.path.join(res, folder, f), encoding='utf-8').read()
        for m in re.finditer(r'<([\w-]+)\s([^>]*?)/?>', text):
            tag, attrs = m.groups()
            name = re.search(r'\bname="([^"]+)"', attrs)
            typ = re.search(r'\btype="([^"]+)"', attrs) if tag == 'item' else None
            kind_of = typ.group(1) if typ else VALUE_TAGS.get(tag)
            if name and kind_of:
                defined[(kind_of, name.group(1).replace('.', '_'))] = name.group(1)

rows = []
for (typ, name), rid in sorted(ids.items(), key=lambda kv: kv[1]):
    if typ == 'id':
        rows.append(f'  <item type="id" name="{name}"/>')
    elif (typ, name) not in defined:
        continue
    rows.append(f'  <public type="{typ}" name="{defined.get((typ, name), name)}" id="0x{rid:08x}"/>')

os.makedirs(os.path.join(out, 'values'), exist_ok=True)
with open(os.path.join(out, 'values', 'public.xml'), 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(rows) + '\n</resources>\n')
