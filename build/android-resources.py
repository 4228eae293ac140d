#!/usr/bin/env python3
"""The Android step of the Maven build, run by exec-maven-plugin in generate-sources.

Usage: android-resources.py <project dir> <app package> <java home>

Reads the AAR lists that maven-dependency-plugin wrote in target/android (runtime-aars.txt, test-aars.txt), then:
 1. unpacks each AAR; its classes.jar and libs/*.jar go into target/classes (runtime AARs) or target/test-classes
    (test-only AARs);
 2. copies each AAR's res/ into target/android/res/, rewritten where aapt1 refuses it as it comes;
 3. merges the libraries' <uses-permission> and <application> children into the app manifest;
 4. runs aapt once: R for the app package and every library package with resources, and the resource apk;
 5. compiles the R.java files into target/classes;
 6. writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
It does nothing when the AARs are the same as last time and nothing under src/main/res, src/main/assets or the
manifest changed since (target/android/done.stamp).
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import time
import zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID = 'http://schemas.android.com/apk/res/android'
AUTO = 'http://schemas.android.com/apk/res-auto'
AAPT = 'http://schemas.android.com/aapt'
TOOLS = 'http://schemas.android.com/tools'
for prefix, uri in (('android', ANDROID), ('app', AUTO), ('aapt', AAPT), ('tools', TOOLS)):
    ET.register_namespace(prefix, uri)
NAME = '{%s}name' % ANDROID

base, app_pkg, java_home = (os.path.abspath(sys.argv[1]), sys.argv[2], sys.argv[3])
target = os.path.join(base, 'target')
work = os.path.join(target, 'android')
classes, test_classes = os.path.join(target, 'classes'), os.path.join(target, 'test-classes')
main = os.path.join(base, 'src', 'main')


def aar_list(name):
    text = open(os.path.join(work, name)).read().strip()
    return [p for p in text.split(os.pathsep) if p]


def unpack(index, aar, into):
    """Unzips the AAR under target/android/aars and its jars' classes into `into`; returns the AAR's folder."""
    folder = os.path.join(work, 'aars', '%02d-%s' % (index, os.path.basename(aar)[:-4]))
    shutil.rmtree(folder, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(folder)
    for jar in [os.path.join(folder, 'classes.jar')] + sorted(glob.glob(os.path.join(folder, 'libs', '*.jar'))):
        if not os.path.exists(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for entry in z.namelist():
                if (entry.endswith('/') or entry == 'META-INF/MANIFEST.MF' or entry.endswith('module-info.class')
                        or entry.startswith('META-INF/versions/')):
                    continue
                z.extract(entry, into)
    return folder


# ---- resources: the rewrites aapt1 needs ---------------------------------------------------------------------------

def fix_values(text):
    # <id name="x"/> is aapt2 only
    text = re.sub(r'<id(\s)', r'<item type="id"\1', text).replace('</id>', '</item>')

    # format= on an android: attr inside <declare-styleable> makes aapt1 say "already defined"
    def drop_format(tag):
        t = tag.group(0)
        return re.sub(r'\s+format="[^"]*"', '', t) if 'name="android:' in t else t

    return re.sub(r'<declare-styleable\b.*?</declare-styleable>',
                  lambda block: re.sub(r'<attr\b[^>]*>', drop_format, block.group(0)), text, flags=re.S)


INLINE_TYPES = {'objectAnimator': 'animator', 'animator': 'animator', 'set': 'animator',
                'pathInterpolator': 'interpolator'}


def extract_inline(path, res):
    """Moves each <aapt:attr name="ns:attr"><x/></aapt:attr> into a resource file of its own, referenced by the parent."""
    tree = ET.parse(path)
    folder = os.path.basename(os.path.dirname(path))
    qualifiers = folder[folder.index('-'):] if '-' in folder else ''
    stem = os.path.splitext(os.path.basename(path))[0]
    count = [0]

    def walk(element):
        for child in list(element):
            walk(child)
            if child.tag != '{%s}attr' % AAPT:
                continue
            inline = list(child)[0]
            kind = INLINE_TYPES.get(inline.tag.split('}')[-1], 'drawable')
            count[0] += 1
            name = '%s__inline%d' % (stem, count[0])
            os.makedirs(os.path.join(res, kind + qualifiers), exist_ok=True)
            ET.ElementTree(inline).write(os.path.join(res, kind + qualifiers, name + '.xml'), 'utf-8', True)
            prefix, _, attr = child.get('name').rpartition(':')
            key = '{%s}%s' % (ANDROID if prefix == 'android' else AUTO, attr) if prefix else attr
            element.set(key, '@%s/%s' % (kind, name))
            element.remove(child)

    walk(tree.getroot())
    tree.write(path, 'utf-8', True)


def copy_res(source, res):
    """Copies an AAR's res/ to `res`, rewritten for aapt1; declares the ids it uses as @id/x in a values file."""
    shutil.rmtree(res, ignore_errors=True)
    shutil.copytree(source, res)
    used, declared, inline = set(), set(), []
    for path in glob.glob(os.path.join(res, '*', '*.xml')):
        text = open(path, encoding='utf-8').read()
        if os.path.basename(os.path.dirname(path)).startswith('values'):
            text = fix_values(text)
            declared.update(re.findall(r'<item\s+type="id"\s+name="([^"]+)"', text))
            open(path, 'w', encoding='utf-8').write(text)
        elif 'aapt:attr' in text:
            inline.append(path)
        used.update(re.findall(r'@id/([A-Za-z0-9_.]+)(?![A-Za-z0-9_.:])', text))  # not @id/android:x
    for path in inline:
        extract_inline(path, res)
    missing = sorted(used - declared)
    if missing:
        os.makedirs(os.path.join(res, 'values'), exist_ok=True)
        with open(os.path.join(res, 'values', 'zz_aapt1_ids.xml'), 'w') as out:
            out.write('<resources>\n%s</resources>\n' % ''.join('  <item type="id" name="%s"/>\n' % n for n in missing))


# ---- manifest ------------------------------------------------------------------------------------------------------

def merge_manifest(app_manifest, library_manifests, merged):
    tree = ET.parse(app_manifest)
    root = tree.getroot()
    root.set('package', root.get('package') or app_pkg)
    if root.find('uses-sdk') is None:
        ET.SubElement(root, 'uses-sdk', {'{%s}minSdkVersion' % ANDROID: '21', '{%s}targetSdkVersion' % ANDROID: '34'})
    app = root.find('application')
    if app is None:
        app = ET.SubElement(root, 'application')
    have = {(e.tag, e.get(NAME)) for e in list(root) + list(app)}
    for path in library_manifests:
        library = ET.parse(path).getroot()
        package = library.get('package', '')
        children = list(library.find('application') if library.find('application') is not None else [])
        for element in library.findall('uses-permission') + children:
            name = element.get(NAME) or ''
            if name.startswith('.'):
                element.set(NAME, package + name)
            if (element.tag, element.get(NAME)) in have:
                continue
            have.add((element.tag, element.get(NAME)))
            if element.tag == 'uses-permission':
                root.insert(list(root).index(app), element)
            else:
                app.append(element)
    for parent in list(root.iter()):  # what the app removes with tools:node="remove" stays out
        for child in list(parent):
            if child.get('{%s}node' % TOOLS) == 'remove':
                parent.remove(child)
    text = ET.tostring(root, encoding='unicode').replace('${applicationId}', app_pkg)
    open(merged, 'w', encoding='utf-8').write('<?xml version="1.0" encoding="utf-8"?>\n' + text + '\n')


# ---- the build -----------------------------------------------------------------------------------------------------

def up_to_date(stamp, key, outputs):
    """True when the last run had the same AARs and no app resource, manifest or asset (nor this script) changed since."""
    if not os.path.exists(stamp) or open(stamp).read() != key or not all(map(os.path.exists, outputs)):
        return False
    inputs = [__file__, os.path.join(main, 'AndroidManifest.xml')]
    for top in (os.path.join(main, 'res'), os.path.join(main, 'assets')):
        for folder, _, files in os.walk(top):
            inputs += [folder] + [os.path.join(folder, f) for f in files]
    return max(os.path.getmtime(p) for p in inputs if os.path.exists(p)) < os.path.getmtime(stamp)


def main_():
    started = time.time()
    runtime = aar_list('runtime-aars.txt')
    test_only = [a for a in aar_list('test-aars.txt') if a not in runtime]
    stamp, key = os.path.join(work, 'done.stamp'), '\n'.join([app_pkg, java_home] + runtime + ['--'] + test_only)
    config = os.path.join(test_classes, 'com', 'android', 'tools')
    outputs = [os.path.join(config, 'test_config.properties'), os.path.join(classes, *app_pkg.split('.'), 'R.class')]
    if up_to_date(stamp, key, outputs):
        print('android-resources: up to date')
        return
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    shutil.rmtree(os.path.join(work, 'res'), ignore_errors=True)

    res_dirs, packages, manifests = [], [], []
    for index, (aar, into) in enumerate([(a, classes) for a in runtime] + [(a, test_classes) for a in test_only]):
        folder = unpack(index, aar, into)
        manifest = os.path.join(folder, 'AndroidManifest.xml')
        if os.path.exists(manifest):
            manifests.append(manifest)
        source = os.path.join(folder, 'res')
        if os.path.isdir(source) and glob.glob(os.path.join(source, '*', '*')):
            res = os.path.join(work, 'res', os.path.basename(folder))
            copy_res(source, res)
            res_dirs.append(res)
        r_txt = os.path.join(folder, 'R.txt')
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            package = ET.parse(manifest).getroot().get('package')
            if package != app_pkg and package not in packages:
                packages.append(package)

    merged = os.path.join(work, 'AndroidManifest.xml')
    merge_manifest(os.path.join(main, 'AndroidManifest.xml'), manifests, merged)

    assets = os.path.join(main, 'assets')
    if not os.path.isdir(assets):
        assets = os.path.join(work, 'assets')
        os.makedirs(assets, exist_ok=True)
    gen, apk = os.path.join(work, 'gen'), os.path.join(work, 'resources.ap_')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', merged]
    for res in ([os.path.join(main, 'res')] if os.path.isdir(os.path.join(main, 'res')) else []) + res_dirs:
        command += ['-S', res]
    command += ['-A', assets, '-I', FRAMEWORK, '--custom-package', app_pkg]
    if packages:
        command += ['--extra-packages', ':'.join(packages)]
    command += ['-J', gen, '-F', apk]
    subprocess.check_call(command)

    r_files = sorted(glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True))
    subprocess.check_call([os.path.join(java_home, 'bin', 'javac'), '--release', '8', '-nowarn', '-encoding', 'UTF-8',
                           '-d', classes] + r_files)

    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as out:
        out.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n'
                  'android_custom_package=%s\n' % (merged, apk, assets, app_pkg))
    print('android-resources: %d runtime AARs, %d test-only AARs, R for %s and %d library packages'
          % (len(runtime), len(test_only), app_pkg, len(packages)))
    open(stamp, 'w').write(key)
    os.utime(stamp, (started, started))


try:
    main_()
except subprocess.CalledProcessError as failed:
    sys.exit('android-resources: %s failed with exit code %d' % (os.path.basename(failed.cmd[0]), failed.returncode))
