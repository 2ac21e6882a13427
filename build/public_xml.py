#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: one <public> entry for each resource that src/main/res
defines and R.java names, with R.java's value, so aapt gives the same numeric ids as R.java.
Re-run after adding layouts, ids or other resources: python3 build/public_xml.py"""
import os
import re
import xml.etree.ElementTree as ET

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(root, 'src/main/res')
rjava = os.path.join(root, 'src/main/java/com/belbenix/unitvpro/R.java')
out = os.path.join(res, 'values/public.xml')

# R.java: {type: {name: value}}
r = {}
kind = None
for line in open(rjava, encoding='utf-8'):
    m = re.match(r'\s*public static final class (\w+) \{', line)
    if m:
        kind = m.group(1)
        r.setdefault(kind, {})
        continue
    m = re.match(r'\s*public static (?:final )?int (\w+) = (-?\w+);', line)
    if m and kind:
        r[kind][m.group(1)] = int(m.group(2), 0)

# res/: {(type, R name): XML name}
defined = {}
ids_in_values = set()
for folder in sorted(os.listdir(res)):
    path = os.path.join(res, folder)
    rtype = folder.split('-')[0]
    for f in sorted(os.listdir(path)):
        file = os.path.join(path, f)
        if rtype == 'values':
            if f == 'public.xml':
                continue
            for el in ET.parse(file).getroot():
                name = el.get('name')
                if name is None:
                    continue
                t = el.get('type') if el.tag == 'item' else el.tag
                t = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': None}.get(t, t)
                if t:
                    defined[(t, name.replace('.', '_'))] = name
                if t == 'id':
                    ids_in_values.add(name)
            continue
        defined[(rtype, f.split('.')[0])] = f.split('.')[0]
        if f.endswith('.xml'):
            for name in re.findall(r'@\+id/(\w+)', open(file, encoding='utf-8').read()):
                defined[('id', name)] = name

lines = ['<?xml version="1.0" encoding="utf-8"?>',
         '<!-- Written by build/public_xml.py from R.java and res/: do not edit by hand. -->',
         '<resources>']
# aapt checks public ids before it reads the layouts, so the layouts' ids are declared here too.
lines += ['    <item type="id" name="%s" />' % name for (t, name) in sorted(defined)
          if t == 'id' and name in r.get('id', {}) and name not in ids_in_values]
for t in sorted(r):
    for name, value in sorted(r[t].items()):
        if (t, name) in defined:
            lines.append('    <public type="%s" name="%s" id="0x%08x" />' % (t, defined[(t, name)], value))
lines.append('</resources>')
with open(out, 'w', encoding='utf-8') as fh:
    fh.write('\n'.join(lines) + '\n')
print('%s: %d lines' % (os.path.relpath(out, root), len(lines)))
