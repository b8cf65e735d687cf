"""Makes a copy of an AAR's res folder readable by Debian's aapt (Android 10)."""
import os, re, shutil, sys

res = sys.argv[1]
ids = set()
for d in sorted(os.listdir(res)):
    m = re.search(r'-v(\d+)', d)
    if m and int(m.group(1)) > 29:  # qualifiers for APIs the framework-res of aapt lacks
        shutil.rmtree(os.path.join(res, d))
        continue
    for f in os.listdir(os.path.join(res, d)):
        p = os.path.join(res, d, f)
        if not f.endswith('.xml'):
            continue
        t = open(p, encoding='utf-8').read()
        ids.update(re.findall(r'@\+id/([\w.]+)', t))
        if d.startswith('values'):
            t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
            t = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', t)
            t = re.sub(r'(<attr) format="[^"]*" (name="android:[^"]+")', r'\1 \2', t)
            t = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', t)
        t = re.sub(r'\s+android:lStar="[^"]*"', '', t)
        open(p, 'w', encoding='utf-8').write(t)
os.makedirs(os.path.join(res, 'values'), exist_ok=True)
with open(os.path.join(res, 'values', 'zz_layout_ids.xml'), 'w') as f:
    f.write('<resources>\n' + ''.join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)) + '</resources>\n')
