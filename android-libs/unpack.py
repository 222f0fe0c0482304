#!/usr/bin/env python3
"""Unpacks the AARs that maven-dependency-plugin copied to target/aars.

- classes.jar and libs/*.jar of each AAR go into target/classes (META-INF/*.kotlin_module kept, so Kotlin sees the
  libraries' top-level functions);
- each res folder goes to target/res/<aar>, adjusted for Debian's aapt v1 (BUILD-NOTES.md lists each adjustment);
- target/res-packages.txt lists the package of every AAR whose R.txt is not empty (aapt's --extra-packages).
Usage: unpack.py <target dir>
"""
import io
import os
import re
import shutil
import sys
import zipfile

target = sys.argv[1]
aars = os.path.join(target, 'aars')
classes = os.path.join(target, 'classes')
res_out = os.path.join(target, 'res')
shutil.rmtree(res_out, ignore_errors=True)
os.makedirs(classes, exist_ok=True)


def unpack_jar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith('/') or name == 'META-INF/MANIFEST.MF' or name.endswith('module-info.class'):
                continue
            path = os.path.join(classes, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(jar.read(name))


packages = []
res_files = {}  # (aar, relative path) -> text
for aar in sorted(os.listdir(aars)):
    if not aar.endswith('.aar'):
        continue
    name = aar[:-4]
    with zipfile.ZipFile(os.path.join(aars, aar)) as z:
        names = z.namelist()
        for entry in names:
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                unpack_jar(z.read(entry))
            elif entry.startswith('res/') and not entry.endswith('/'):
                data = z.read(entry)
                if entry.endswith('.xml'):
                    res_files[(name, entry[4:])] = data.decode('utf-8')
                else:
                    path = os.path.join(res_out, name, entry[4:])
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    with open(path, 'wb') as f:
                        f.write(data)
        if 'R.txt' in names and z.read('R.txt').strip():
            manifest = z.read('AndroidManifest.xml').decode('utf-8')
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

# <macro name="m">v</macro> (material): drop the element, put its value where @macro/m stands.
macros = {}
macro_re = re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>')
for key, text in res_files.items():
    for m in macro_re.finditer(text):
        macros[m.group(1)] = m.group(2)
    res_files[key] = macro_re.sub('', text)
for _ in range(10):
    for k, v in macros.items():
        macros[k] = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], v)


def dedupe_styleable(match):
    seen = set()

    def keep_first(attr):
        attr_name = attr.group(1)
        if attr_name in seen:
            return ''
        seen.add(attr_name)
        return attr.group(0)

    return re.sub(r'<attr name="([^"]+)"[^>]*?(?:/>|>.*?</attr>)', keep_first, match.group(0), flags=re.S)


for (aar, rel), text in res_files.items():
    text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    text = re.sub(r'<declare-styleable\b.*?</declare-styleable>', dedupe_styleable, text, flags=re.S)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
    text = re.sub(r'@android:color/system_\w+', '#ff808080', text)
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    if rel.startswith('layout'):
        text = text.replace('"@id/', '"@+id/')
    path = os.path.join(res_out, aar, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w', encoding='utf-8') as f:
        f.write(text)

with open(os.path.join(target, 'res-packages.txt'), 'w') as f:
    f.write(':'.join(packages) + '\n')
