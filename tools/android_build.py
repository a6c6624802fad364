#!/usr/bin/env python3
"""Android steps of the Maven build, which has no Android SDK: unpacks the AARs on the classpath,
patches copies of their res/ for Debian's aapt 1, makes R.java for the app and every library package,
and the resource table and test_config.properties that Robolectric loads.

Usage: android_build.py BASEDIR COMPILE_CLASSPATH TEST_CLASSPATH  (BUILD_TARGET overrides BASEDIR/target)
The AARs' classes go to target/classes, the test-only ones to target/test-classes.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'ru.priralia.priralia_tv'
# checked in as src/main/java/androidx/viewpager/R.java
CHECKED_IN_R = {'androidx.viewpager'}
# stand-ins in stubs/ that have resources of their own
STUB_PACKAGES = {'programguide': 'com.egeniq.androidtvprogramguide'}

base = os.path.abspath(sys.argv[1])
target = os.environ.get('BUILD_TARGET', os.path.join(base, 'target'))
compile_cp = [p for p in sys.argv[2].split(os.pathsep) if p]
test_cp = [p for p in sys.argv[3].split(os.pathsep) if p]
aars_dir = os.environ.get('AARS_DIR', os.path.join(target, 'aars'))


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(aars_dir, name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out + '.tmp', [n for n in z.namelist() if not n.startswith('jni/')])
        os.rename(out + '.tmp', out)
    return out


def copy_classes(aar_dir, dest):
    jars = [os.path.join(aar_dir, 'classes.jar')] + glob.glob(os.path.join(aar_dir, 'libs', '*.jar'))
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(dest, [n for n in z.namelist()
                                   if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])


def patch_res(src, dest):
    """aapt 1 with API 29's framework-res stumbles on newer resources; patch a copy."""
    shutil.rmtree(dest, ignore_errors=True)
    shutil.copytree(src, dest, ignore=lambda d, names: [
        n for n in names if re.search(r'-v(3[0-9])(\b|-|$)', n)])
    macros = {}
    for path in glob.glob(os.path.join(dest, 'values*', '*.xml')):
        text = open(path, encoding='utf-8').read()
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[m.group(1)] = m.group(2).strip()
    for path in glob.glob(os.path.join(dest, '*', '*.xml')):
        text = open(path, encoding='utf-8').read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', new)
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], new)
        new = re.sub(r'<attr name="android:lStar"\s*/>', '', new)
        new = re.sub(r'<attr format="[^"]*" (name="android:[A-Za-z]+")', r'<attr \1', new)
        new = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                     r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
        if os.path.basename(os.path.dirname(path)).startswith('layout'):
            new = re.sub(r'"@id/', '"@+id/', new)
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)


def write_library_r(gen, library_r, app_r_txt):
    """R classes of the libraries, each with only the symbols of its R.txt, valued as in the app's."""
    app = {}
    for line in open(app_r_txt):
        kind, type_, name, value = line.rstrip('\n').split(' ', 3)
        app[(type_, name)] = (kind, value)
    for package, text in library_r.items():
        classes = {}
        for line in text.splitlines():
            kind, type_, name, value = line.split(' ', 3)
            # android:lStar is left out (API 29's framework lacks it): its index reads core's lStar
            kind, value = app.get((type_, name)) or app.get((type_, name.replace('_android_', '_', 1)), (kind, value))
            classes.setdefault(type_, {})[name] = '        public static %s %s = %s;' % (
                kind, name, value.replace('{ ', '{').replace(' }', '}') if kind == 'int[]' else value)
        out = os.path.join(gen, *package.split('.'))
        os.makedirs(out, exist_ok=True)
        with open(os.path.join(out, 'R.java'), 'w') as f:
            f.write('package %s;\n\npublic final class R {\n' % package)
            for type_, fields in sorted(classes.items()):
                f.write('    public static final class %s {\n%s\n    }\n' % (type_, '\n'.join(fields.values())))
            f.write('}\n')


def main():
    os.makedirs(aars_dir, exist_ok=True)
    compile_aars = [p for p in compile_cp if p.endswith('.aar')]
    test_aars = [p for p in test_cp if p.endswith('.aar') and p not in compile_aars]
    res_dirs, packages, library_r = [], [], {}
    for aar in compile_aars + test_aars:
        d = unpack(aar)
        copy_classes(d, os.path.join(target, 'classes' if aar in compile_aars else 'test-classes'))
        manifest = open(os.path.join(d, 'AndroidManifest.xml'), encoding='utf-8').read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        if os.path.isdir(os.path.join(d, 'res')) and aar in compile_aars:
            patched = os.path.join(target, 'aar-res', os.path.basename(d))
            patch_res(os.path.join(d, 'res'), patched)
            res_dirs.append(patched)
        r_txt = os.path.join(d, 'R.txt')
        if package not in CHECKED_IN_R and os.path.isfile(r_txt) and os.path.getsize(r_txt):
            library_r[package] = library_r.get(package, '') + open(r_txt).read()
    for stub_res in sorted(glob.glob(os.path.join(base, 'stubs', '*', 'res'))):
        res_dirs.insert(0, stub_res)
        packages.append(STUB_PACKAGES[os.path.basename(os.path.dirname(stub_res))])
    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(base, 'src', 'main', 'AndroidManifest.xml'),
           '-S', os.path.join(base, 'src', 'main', 'res')]
    for r in res_dirs:
        cmd += ['-S', r]
    cmd += ['-I', FRAMEWORK_RES, '-J', gen, '-F', os.path.join(target, 'resources.ap_'),
            '--output-text-symbols', target]
    if packages:
        cmd += ['--extra-packages', ':'.join(packages)]
    with open(os.path.join(target, 'aapt-command.txt'), 'w') as f:
        f.write('\n'.join(cmd))
    subprocess.run(cmd, check=True)
    write_library_r(gen, library_r, os.path.join(target, 'R.txt'))
    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(base, 'src', 'main', 'AndroidManifest.xml'))
        f.write('android_resource_apk=%s\n' % os.path.join(target, 'resources.ap_'))
        f.write('android_custom_package=%s\n' % APP_PACKAGE)


main()
