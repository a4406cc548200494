#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the Android libraries (aars) the pom lists, puts their
classes into target/classes, mends the few resource forms that Debian's aapt 29 refuses, compiles
the app's and the libraries' resources with aapt into R classes and the resource table, and writes
the test_config.properties through which Robolectric finds them.
Arguments: the target folder, the app's package."""
import glob, os, re, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

target, package = sys.argv[1:3]
main = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))), 'src', 'main')
classes, rdir = os.path.join(target, 'classes'), os.path.join(target, 'generated-sources', 'r')
for n, u in (('xliff', 'urn:oasis:names:tc:xliff:document:1.2'),
             ('tools', 'http://schemas.android.com/tools')):
    ET.register_namespace(n, u)


def files(folder, kind):
    for d in sorted(os.listdir(folder)):
        if d == kind or d.startswith(kind + '-'):
            for f in sorted(os.listdir(os.path.join(folder, d))):
                yield os.path.join(folder, d, f)


def mend_values(path, seen):
    """Drops a second definition of an attribute that an earlier library defined already."""
    text = open(path, encoding='utf-8').read()
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr\b[^>]*name="android:[^>]*>',
                  lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
    root = ET.fromstring(text)
    defined, changed = set(), False
    for parent in [root] + root.findall('declare-styleable'):
        for attr in parent.findall('attr'):
            name = attr.get('name')
            if name.startswith('android:') or (attr.get('format') is None and len(attr) == 0):
                continue
            if name in seen:
                changed = True
                if parent is root:
                    root.remove(attr)
                else:
                    attr.attrib, attr[:] = {'name': name}, []
            defined.add(name)
    if changed:
        text = ET.tostring(root, encoding='unicode')
    open(path, 'w', encoding='utf-8').write(text)
    return defined


def unpack(aar, layouts, seen):
    """Unpacks one aar; returns its res folder, its R package and the layouts it renamed."""
    out = os.path.join(target, 'aar', os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [out + '/classes.jar'] + glob.glob(out + '/libs/*.jar'):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF')])
    rtxt = os.path.join(out, 'R.txt')
    pkg = None
    if os.path.exists(rtxt) and os.path.getsize(rtxt):
        pkg = re.search(r'package="([^"]+)"', open(out + '/AndroidManifest.xml').read()).group(1)
    res = os.path.join(out, 'res')
    if not os.path.isdir(res):
        return None, pkg, {}
    # Layouts of a name an earlier library has (the two appcompats) are renamed, so that each
    # library's code inflates its own.
    mine = {os.path.basename(f)[:-4] for f in files(res, 'layout')}
    renamed = {n: 'sup_' + n for n in mine & layouts}
    layouts |= mine
    defined = set()
    for d in sorted(os.listdir(res)):
        for f in sorted(os.listdir(os.path.join(res, d))):
            path = os.path.join(res, d, f)
            if d.startswith('values'):
                defined |= mend_values(path, seen)
                continue
            if not f.endswith('.xml'):
                continue
            text = open(path, encoding='utf-8').read()
            if d.startswith('layout'):
                text = text.replace('"@id/', '"@+id/')
            for old, new in renamed.items():
                text = text.replace('@layout/%s"' % old, '@layout/%s"' % new)
            open(path, 'w', encoding='utf-8').write(text)
            if d.startswith('layout') and f[:-4] in renamed:
                os.rename(path, os.path.join(res, d, renamed[f[:-4]] + '.xml'))
    seen |= defined
    return res, pkg, renamed


os.makedirs(classes, exist_ok=True)
os.makedirs(rdir, exist_ok=True)
aars = [p for p in open(os.path.join(target, 'aars.txt')).read().strip().split(os.pathsep) if p]
layouts = {os.path.basename(f)[:-4] for f in files(os.path.join(main, 'res'), 'layout')}
seen, res_dirs, packages, renames = set(), [], [], {}
for aar in aars:
    res, pkg, renamed = unpack(aar, layouts, seen)
    if res:
        res_dirs += ['-S', res]
    if pkg:
        packages.append(pkg)
        renames[pkg] = renamed
apk = os.path.join(target, 'resources.ap_')
subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                '--min-sdk-version', '21', '-M', os.path.join(main, 'AndroidManifest.xml'),
                '-S', os.path.join(main, 'res')] + res_dirs +
               ['-A', os.path.join(main, 'assets'),
                '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', rdir, '-F', apk,
                '--extra-packages', ':'.join(packages)], check=True)
# The renamed layouts keep their old names in their own library's R class.
for pkg, renamed in renames.items():
    if renamed:
        path = os.path.join(rdir, *pkg.split('.'), 'R.java')
        text = open(path).read()
        for old, new in renamed.items():
            value = re.search(r'\bint %s=(0x[0-9a-f]+);' % new, text).group(1)
            text = re.sub(r'\bint %s=0x[0-9a-f]+;' % old, 'int %s=%s;' % (old, value), text)
        open(path, 'w').write(text)
config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n'
            'android_custom_package=%s\n' % (os.path.join(main, 'AndroidManifest.xml'),
                                             os.path.join(main, 'assets'), apk, package))
