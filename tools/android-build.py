#!/usr/bin/env python3
"""Build step run by Maven (antrun, generate-sources): Android libraries for a plain JVM build.

Maven puts no AAR on a class path: for every AAR that pom.xml names it unpacks classes.jar (and libs/*.jar) into the class output,
copies its res/ (rewritten so that Debian's aapt 1 accepts it) and notes its manifest package.
Then aapt generates the R classes of the app and of every library package, and packages the
resource APK that Robolectric loads, named in com/android/tools/test_config.properties.

usage: android-build.py BASEDIR LOCAL_REPOSITORY
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_R_PACKAGES = ['com.calvabex.mflib_common', 'com.sybemex.forecastsdk']

base, repository = sys.argv[1], sys.argv[2]
target = os.path.join(base, 'target')
classes, test_classes = os.path.join(target, 'classes'), os.path.join(target, 'test-classes')
aar_res, gen = os.path.join(target, 'aar-res'), os.path.join(target, 'generated-sources', 'r')


def aars():
    """(path, scope) of every dependency of type aar in pom.xml, in the local repository."""
    ns = {'m': 'http://maven.apache.org/POM/4.0.0'}
    for dep in ET.parse(os.path.join(base, 'pom.xml')).getroot().findall('m:dependencies/m:dependency', ns):
        if dep.findtext('m:type', '', ns) != 'aar':
            continue
        g, a, v = (dep.findtext('m:' + k, '', ns) for k in ('groupId', 'artifactId', 'version'))
        yield (os.path.join(repository, *g.split('.'), a, v, '%s-%s.aar' % (a, v)),
               dep.findtext('m:scope', 'compile', ns))


def unpack_classes(zf, dest):
    for name in zf.namelist():
        if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
            with zipfile.ZipFile(zf.open(name)) as inner:
                for entry in inner.namelist():
                    if entry.endswith('.class') or not (entry.startswith('META-INF/') or entry.endswith('/')):
                        inner.extract(entry, dest)


SEEN_ATTRS = set()
ATTR_BLOCK = re.compile(r'<attr\b[^>]*?name="([^"]+)"[^>]*(?<!/)>.*?</attr>', re.S)


def drop_repeated_attrs(text):
    """aapt 1 refuses an enum or flag attr that an earlier library defined already (ExoPlayer 2 and
    media3 both define resize_mode ...): keep the first, refer to it elsewhere."""
    def top_level(part):
        def once(m):
            if m.group(1) in SEEN_ATTRS:
                return ''
            SEEN_ATTRS.add(m.group(1))
            return m.group(0)
        return ATTR_BLOCK.sub(once, part)

    def styleable(part):
        def once(m):
            if m.group(1) in SEEN_ATTRS:
                return '<attr name="%s"/>' % m.group(1)
            SEEN_ATTRS.add(m.group(1))
            return m.group(0)
        return ATTR_BLOCK.sub(once, part)
    parts = re.split(r'(<declare-styleable\b.*?</declare-styleable>)', text, flags=re.S)
    return ''.join(styleable(p) if p.startswith('<declare-styleable') else top_level(p) for p in parts)


def rewrite_values(text):
    text = drop_repeated_attrs(text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'<macro\b[^>]*>.*?</macro>', '', text, flags=re.S)
    return text


def rewrite_xml(text):
    text = re.sub(r'\s(?:android|app):lStar="[^"]*"', '', text)
    return re.sub(r'"@id/', '"@+id/', text)


def copy_res(zf, dest):
    for name in zf.namelist():
        if not name.startswith('res/') or name.endswith('/'):
            continue
        folder = name.split('/')[1]
        v = re.search(r'-v(\d+)(?:-|$)', folder)
        if v and int(v.group(1)) >= 30:
            continue
        out = os.path.join(dest, name)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        data = zf.read(name)
        if name.endswith('.xml'):
            text = data.decode('utf-8')
            text = rewrite_values(text) if folder.startswith('values') else rewrite_xml(text)
            data = text.encode('utf-8')
        with open(out, 'wb') as f:
            f.write(data)


def main():
    packages, res_dirs = [], []
    shutil.rmtree(aar_res, ignore_errors=True)
    stamp = os.path.join(classes, '.aar-classes')
    unpacked = os.path.exists(stamp)
    for path, scope in aars():
        with zipfile.ZipFile(path) as zf:
            if not unpacked:
                unpack_classes(zf, test_classes if scope == 'test' else classes)
            if scope == 'test':
                continue
            manifest = zf.read('AndroidManifest.xml').decode('utf-8')
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            dest = os.path.join(aar_res, package)
            copy_res(zf, dest)
            packages.append(package)
            if os.path.isdir(os.path.join(dest, 'res')):
                res_dirs.append(os.path.join(dest, 'res'))
    os.makedirs(classes, exist_ok=True)
    open(stamp, 'w').close()
    os.makedirs(gen, exist_ok=True)
    apk = os.path.join(target, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(base, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK,
           '-S', os.path.join(base, 'src/main/res')]
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['--extra-packages', ':'.join(APP_R_PACKAGES + sorted(set(packages))), '-J', gen, '-F', apk]
    subprocess.run(cmd, check=True)
    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' % (
            apk, os.path.join(base, 'src/main/AndroidManifest.xml'), 'com.galvotro.droid.news9'))


main()
