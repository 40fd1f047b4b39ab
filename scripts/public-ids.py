#!/usr/bin/env python3
"""Writes <res>/values/public.xml so that aapt gives each resource the number the code holds for it.

Usage: public-ids.py <java-src> <res> [<aar-res> ...]
The numbers come from unnamed/Resources2.java, unnamed/ResourceIds.java and
com/jalvibex/library/R.java. A resource is made public only where it is defined: in <res>, or in an AAR (its file or value
is copied into <res>, since aapt wants a public symbol defined beside its declaration).
Every id name is declared in values/public_ids.xml. aapt 1 puts attr first (0x01), so anim and attr
keep aapt's own numbers.
"""
import os
import re
import shutil
import sys
import xml.etree.ElementTree as ET

SOURCES = ["unnamed/Resources2.java", "unnamed/ResourceIds.java", "com/jalvibex/library/R.java"]
TYPES = {"Id": "id", "ArrayRes": "array", "DrawableRes": "drawable", "LayoutRes": "layout",
         "RawRes": "raw", "StringRes": "string"}
VALUE_TYPES = {"string": "string", "string-array": "array", "array": "array", "color": "color",
               "dimen": "dimen", "style": "style", "integer-array": "array", "drawable": "drawable"}


def wanted(src):
    ids = {}
    for rel in SOURCES:
        kind = None
        for line in open(os.path.join(src, rel), encoding="utf-8"):
            m = re.search(r"class (\w+)", line)
            if m and m.group(1) not in ("R", "Resources2", "ResourceIds"):
                kind = TYPES.get(m.group(1), m.group(1))
            m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)", line)
            if m and kind not in ("anim", "attr"):
                ids[(kind, m.group(1))] = int(m.group(2), 0)
    return ids


def defined(res):
    names = set()
    for d in os.listdir(res):
        kind = d.split("-")[0]
        for f in os.listdir(os.path.join(res, d)):
            if kind != "values":
                names.add((kind, f.split(".")[0]))
                continue
            for e in ET.parse(os.path.join(res, d, f)).getroot():
                kind2 = e.get("type") if e.tag == "item" else VALUE_TYPES.get(e.tag)
                if kind2 and e.get("name"):
                    names.add((kind2, e.get("name").replace(".", "_")))
    return names


def main():
    src, res, aars = sys.argv[1], sys.argv[2], sys.argv[3:]
    ids = wanted(src)
    have = defined(res)
    copied = []  # value resources (strings, colour drawables) that a library defines
    for (kind, name) in sorted(ids):
        if kind in ("id",) or (kind, name) in have:
            continue
        for aar in aars:
            values = os.path.join(aar, "values", "values.xml")
            found = [e for e in ET.parse(values).getroot()
                     if e.get("name") == name and (e.get("type") if e.tag == "item" else VALUE_TYPES.get(e.tag)) == kind] \
                if os.path.isfile(values) else []
            if found:
                copied.append(found[0])
                have.add((kind, name))
                break
        if (kind, name) in have:
            continue
        for aar in aars:  # a file resource that a library defines, in each of its configurations
            dirs = [d for d in os.listdir(aar) if d.split("-")[0] == kind] if os.path.isdir(aar) else []
            for d in dirs:
                for f in os.listdir(os.path.join(aar, d)):
                    if f.split(".")[0] == name:
                        os.makedirs(os.path.join(res, d), exist_ok=True)
                        shutil.copy(os.path.join(aar, d, f), os.path.join(res, d, f))
                        have.add((kind, name))
            if (kind, name) in have:
                break
    os.makedirs(os.path.join(res, "values"), exist_ok=True)
    with open(os.path.join(res, "values", "public_library_values.xml"), "w") as out:
        out.write("<resources>\n")
        for e in copied:
            out.write("  " + ET.tostring(e, encoding="unicode").strip() + "\n")
        out.write("</resources>\n")
    with open(os.path.join(res, "values", "public_ids.xml"), "w") as out:
        out.write("<resources>\n")
        for (kind, name) in sorted(ids):
            if kind == "id":
                out.write('  <item type="id" name="%s"/>\n' % name)
        out.write("</resources>\n")
    have |= {k for k in ids if k[0] == "id"}
    with open(os.path.join(res, "values", "public.xml"), "w") as out:
        out.write("<resources>\n")
        for (kind, name), value in sorted(ids.items(), key=lambda kv: kv[1]):
            if (kind, name) in have:
                out.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, value))
        out.write("</resources>\n")


if __name__ == "__main__":
    main()
