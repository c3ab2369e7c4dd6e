#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins every resource defined under src/main/res whose name
stands in com/mg/meteoearth/ResourceIds.java or com/evveza/meteoearthbase/R.java to the id given
there. Run from the project root after adding resources."""
import glob
import os
import re

SRC = 'src/main/java/'
RES = 'src/main/res/'
pins = {}


def read_ids(path, classes):
    text = open(SRC + path).read()
    for m in re.finditer(r"class (\w+)\s*\{([^{}]*)\}", text):
        rtype = classes.get(m.group(1), m.group(1))
        for name, value in re.findall(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', m.group(2)):
            pins.setdefault((rtype, name), int(value, 0))


read_ids('com/mg/meteoearth/ResourceIds.java', {'StringIds': 'string', 'DrawableIds': 'drawable'})
read_ids('com/evveza/meteoearthbase/R.java', {})

defined = set()
for path in glob.glob(RES + '*/*'):
    folder = os.path.basename(os.path.dirname(path)).split('-')[0]
    name = os.path.splitext(os.path.basename(path))[0].split('.')[0]
    if folder == 'values':
        if path.endswith('public.xml'):
            continue
        text = open(path).read()
        for tag, rname in re.findall(r'<(string|dimen|color|style|drawable|item type="id")\s+name="(\w+)"', text):
            defined.add(('id' if tag.startswith('item') else tag, rname.replace('.', '_')))
    else:
        defined.add((folder, name))
    if folder in ('layout', 'xml', 'menu'):
        for rid in re.findall(r'@\+id/(\w+)', open(path).read()):
            defined.add(('id', rid))

lines = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- written by tools/pin-resources.py -->', '<resources>']
for (rtype, name) in sorted(defined, key=lambda k: (k[0], pins.get(k, 0))):
    if (rtype, name) in pins:
        lines.append('    <public type="%s" name="%s" id="0x%08x" />' % (rtype, name, pins[(rtype, name)]))
lines.append('</resources>')
open(RES + 'values/public.xml', 'w').write('\n'.join(lines) + '\n')
