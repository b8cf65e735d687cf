"""Swaps resource type ids 0x01 and 0x04 of package 0x7f after aapt.

aapt (v1) only takes attr as type 0x01, while the app's R gives anim ids 0x7f01....; public.xml
pins anim at 0x7f04.... and this swaps the two type ids in resources.arsc, in every compiled XML
file of the .ap_ and in the generated R.java files.
It also adds the assets' folder entries to the .ap_ (see main).
Usage: swap_types.py resources.ap_ generated-sources-dir
"""
import os, re, struct, sys, zipfile

A, B = 0x01, 0x04


def swap_id(v):
    if v >> 24 == 0x7f and (v >> 16) & 0xff in (A, B):
        return (v & 0xff00ffff) | ((B if (v >> 16) & 0xff == A else A) << 16)
    return v


def fix_value(buf, off):  # Res_value: size u16, res0 u8, dataType u8, data u32
    if buf[off + 3] in (0x01, 0x02, 0x07, 0x08):  # reference, attribute, dynamic ones
        struct.pack_into('<I', buf, off + 4, swap_id(struct.unpack_from('<I', buf, off + 4)[0]))


def fix_u32(buf, off):
    struct.pack_into('<I', buf, off, swap_id(struct.unpack_from('<I', buf, off)[0]))


def fix_table(buf):
    _, hsize, size = struct.unpack_from('<HHI', buf, 0)
    off = hsize
    while off < size:
        ctype, chsize, csize = struct.unpack_from('<HHI', buf, off)
        if ctype == 0x0200:
            fix_package(buf, off, chsize, csize)
        off += csize


def fix_package(buf, pkg, hsize, size):
    type_strings = struct.unpack_from('<I', buf, pkg + 268)[0]
    swap_pool_strings(buf, pkg + type_strings, A - 1, B - 1)
    off = pkg + hsize
    while off < pkg + size:
        ctype, chsize, csize = struct.unpack_from('<HHI', buf, off)
        if ctype in (0x0201, 0x0202) and buf[off + 8] in (A, B):
            buf[off + 8] = B if buf[off + 8] == A else A
        if ctype == 0x0201:
            count, start = struct.unpack_from('<II', buf, off + 12)
            for i in range(count):
                eo = struct.unpack_from('<I', buf, off + chsize + 4 * i)[0]
                if eo == 0xffffffff:
                    continue
                e = off + start + eo
                esize, flags = struct.unpack_from('<HH', buf, e)
                if flags & 0x0001:  # map entry: parent, count, then (name, value) pairs
                    fix_u32(buf, e + 8)
                    n = struct.unpack_from('<I', buf, e + 12)[0]
                    for j in range(n):
                        m = e + esize + 12 * j
                        fix_u32(buf, m)
                        fix_value(buf, m + 4)
                else:
                    fix_value(buf, e + esize)
        off += csize


def swap_pool_strings(buf, pool, i, j):
    count = struct.unpack_from('<I', buf, pool + 8)[0]
    flags, strings_start = struct.unpack_from('<II', buf, pool + 16)
    hsize = struct.unpack_from('<H', buf, pool + 2)[0]
    offs = [struct.unpack_from('<I', buf, pool + hsize + 4 * k)[0] for k in range(count)]
    base = pool + strings_start
    def span(k):  # bytes of string k (its length prefix, text and terminator)
        nxt = min([o for o in offs if o > offs[k]] + [struct.unpack_from('<I', buf, pool + 4)[0] - strings_start])
        return base + offs[k], base + nxt
    (a0, a1), (b0, b1) = span(i), span(j)
    sa, sb = bytes(buf[a0:a1]), bytes(buf[b0:b1])
    if len(sa.rstrip(b'\0')) != len(sb.rstrip(b'\0')):
        sys.exit('swap_types: type names of unequal length')
    buf[a0:a0 + len(sb.rstrip(b'\0'))] = sb.rstrip(b'\0')
    buf[b0:b0 + len(sa.rstrip(b'\0'))] = sa.rstrip(b'\0')


def fix_xml(buf):
    _, hsize, size = struct.unpack_from('<HHI', buf, 0)
    off = hsize
    while off < size:
        ctype, chsize, csize = struct.unpack_from('<HHI', buf, off)
        if ctype == 0x0180:  # resource map
            for k in range((csize - chsize) // 4):
                fix_u32(buf, off + chsize + 4 * k)
        elif ctype == 0x0102:  # start element
            ext = off + chsize
            astart, asize, acount = struct.unpack_from('<HHH', buf, ext + 8)
            for k in range(acount):
                fix_value(buf, ext + astart + asize * k + 12)
        elif ctype == 0x0104:  # CDATA
            fix_value(buf, off + chsize + 4)
        off += csize


def main():
    ap, gen = sys.argv[1], sys.argv[2]
    with zipfile.ZipFile(ap) as z:
        items = [(i, z.read(i.filename)) for i in z.infolist()]
    with zipfile.ZipFile(ap + '.tmp', 'w') as z:
        for info, data in items:
            buf = bytearray(data)
            if info.filename == 'resources.arsc':
                fix_table(buf)
            elif info.filename.endswith('.xml') and buf[:2] == b'\x03\x00':
                fix_xml(buf)
            z.writestr(info, bytes(buf))
        # Folder entries for the assets: without them Robolectric lists a nested asset under its
        # parent's parent ("eye/x" in "files/bin"), where Android lists the folder "eye".
        names = {i.filename for i, _ in items}
        dirs = {n[:k + 1] for n in names if n.startswith('assets/') for k in range(len(n)) if n[k] == '/'}
        for d in sorted(dirs - names):
            z.writestr(d, b'')
    os.replace(ap + '.tmp', ap)
    for root, _, files in os.walk(gen):
        for f in files:
            if f == 'R.java':
                p = os.path.join(root, f)
                t = open(p).read()
                t = re.sub(r'0x7f0([14])([0-9a-f]{4})',
                           lambda m: '0x7f0%s%s' % ('4' if m.group(1) == '1' else '1', m.group(2)), t)
                open(p, 'w').write(t)


main()
