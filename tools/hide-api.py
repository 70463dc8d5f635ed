#!/usr/bin/env python3
"""Writes copies of android-all classes with the named methods removed, for compiling only.

android-all (the Android API that the build compiles against) keeps the platform's hidden members,
which the SDK's android.jar leaves out; a hidden Context.getUser() then shadows the app's top-level
`user` inside every Activity. kotlinc and javac read target/classes before android-all, so the copies
are put there before compiling and deleted after it (pom.xml), and the tests run on the real jar.
Usage: hide-api.py ANDROID_ALL_JAR OUT_DIR Class.method [Class.method ...]
"""
import struct, sys, zipfile, os

def strip(data, names):
    pos = 10
    count = struct.unpack('>H', data[8:10])[0]
    pool = [None] * count
    i = 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            n = struct.unpack('>H', data[pos + 1:pos + 3])[0]
            pool[i] = data[pos + 3:pos + 3 + n].decode('utf-8', 'replace')
            pos += 3 + n
        elif tag in (3, 4, 9, 10, 11, 12, 17, 18):
            pos += 5
        elif tag in (5, 6):
            pos += 9
            i += 1
        elif tag in (7, 8, 16, 19, 20):
            pos += 3
        elif tag == 15:
            pos += 4
        else:
            raise ValueError('constant tag %d' % tag)
        i += 1
    pos += 6
    interfaces = struct.unpack('>H', data[pos:pos + 2])[0]
    pos += 2 + 2 * interfaces

    def members(pos, keep):
        n = struct.unpack('>H', data[pos:pos + 2])[0]
        pos += 2
        out, kept = [], 0
        for _ in range(n):
            start = pos
            name = pool[struct.unpack('>H', data[pos + 2:pos + 4])[0]]
            attrs = struct.unpack('>H', data[pos + 6:pos + 8])[0]
            pos += 8
            for _ in range(attrs):
                pos += 6 + struct.unpack('>I', data[pos + 2:pos + 6])[0]
            if keep(name):
                out.append(data[start:pos])
                kept += 1
        return pos, struct.pack('>H', kept) + b''.join(out)

    fields_start = pos
    pos, fields = members(pos, lambda n: True)
    methods_start = pos
    pos, methods = members(pos, lambda n: n not in names)
    return data[:fields_start] + fields + methods + data[pos:]

def main():
    jar, out, wanted = sys.argv[1], sys.argv[2], {}
    for spec in sys.argv[3:]:
        cls, method = spec.rsplit('.', 1)
        wanted.setdefault(cls.replace('.', '/') + '.class', set()).add(method)
    with zipfile.ZipFile(jar) as z:
        for entry, names in wanted.items():
            path = os.path.join(out, entry)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(strip(z.read(entry), names))

main()
