/*
 * Copies bundled asset data onto external storage once per install. copyExData is the entry point:
 * isFirstLaunch checks for a marker under the app's data directory and creates it. Then
 * copyDeepPath handles a fixed list of deep paths, and copyShallowFile walks the top level of two
 * asset roots, unzipping prefixed archives and rebuilding split files through copyLargeFile. A
 * failed file copy deletes the marker, so the whole copy runs again on the next launch.
 */
package com.xiaomi.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class IOUtils {
	private static String dataPath = "xmdata";
	private static String obbPath = "xmobb";
	private static String deepPath = "xmdeeppath";
	public static boolean needDeepPath = false;
	/**
	 * Each entry is a path under /sdcard/Android/ in which the literal segment pkgname is replaced
	 * by the real package name; the part after pkgname/ is also the asset path under deepPath.
	 */
	public static String[] deepPathLargeFiles = {"data/pkgname/abc/xmdeepthusage.txt","obb/pkgname/bcd/xmdeepthusage.txt"};
	
	/**
	 * Asset names starting with this prefix are treated as zip archives by copyShallowFile.
	 */
	private static String zippfx = "xmzippfx";
	/**
	 * A large asset may be stored as parts named with this suffix plus 0, 1, 2 and so on, which
	 * copyLargeFile joins back into one file.
	 */
	private static String splitsfx = ".xmsplitsfx";
	
	/**
	 * Returns true only when the marker path does not exist yet, and creates it in that same call
	 * as a directory through mkdirs, so later calls return false until the marker is deleted.
	 */
	public static boolean isFirstLaunch(Context context) {
		File f = new File("/data/data/" + context.getPackageName() + "/xmfirstlaunch/tag");
		boolean b = f.exists();
		if (!b) {
			f.mkdirs();
		}
		return !b;
	}
	
	/**
	 * Extracts every entry of a zip stored in assets into desDir, keeping each entry's relative
	 * path. A failure on one entry is logged and the loop moves on to the next; failures opening
	 * the asset or advancing to the next entry propagate to the caller.
	 */
	public static void unzipFile(Context context, String zipFile, String desDir) throws IOException {
		InputStream is = context.getAssets().open(zipFile);
		ZipInputStream zis = new ZipInputStream(is);
				
		ZipEntry ze;
        while ((ze = zis.getNextEntry()) != null) {
          String zename = ze.getName();
          Log.e("IOUtils", "copy " + zename);
          try {
            if(!ze.isDirectory()){
              File file = new File(desDir + File.separator + zename);
              if (!file.exists()){
            	  file.getParentFile().mkdirs();
                file.createNewFile();
              }
              // get the output stream of the file
              FileOutputStream fos = new FileOutputStream(file);
              try {
                // read <size> bytes at a time from ZipInputStream and write to FileOutputStream
                int len;
                byte[] buffer = new byte[1024 * 1024];
                // read returns -1 at the end of the current entry, not of the whole archive, so
                // each output file receives only its own entry's bytes.
                while ((len = zis.read(buffer)) != -1) {
                  fos.write(buffer, 0, len);
                }
              } finally {
                // close the streams
                fos.close();
              }
            }else{
              File ff = new File(desDir + File.separator + zename);
              if (!ff.exists()){
            	  ff.mkdirs();
              }
            }
            Log.e("IOUtils","成功解压:" + zename);
          }catch (Exception e) {
            Log.e("IOUtils","解压" + zename + "失败");
          }
        }
        zis.close();
        is.close();
        Log.e("IOUtils", "解压结束");
	}
	
	/**
	 * Writes one asset to newPath, falling back to split parts when the whole asset cannot be
	 * opened. Example: with no asset big.bin but parts big.bin.xmsplitsfx0 and
	 * big.bin.xmsplitsfx1, opening big.bin fails, part 0 and then part 1 are appended, and the
	 * loop stops when part 2 fails to open. If neither the asset nor part 0 exists, newPath is
	 * left as an empty file and no exception is thrown.
	 */
	public static void copyLargeFile(Context context, String oldPath, String newPath) throws IOException {
		Log.e("IOUtils", "src:" + oldPath + " dst:" + newPath);
		AssetManager am = context.getAssets();
		InputStream aif = null;
		boolean isSplitted = false;
		int index = 0;
		
		//预创建父目录
		File f = new File(newPath);
		f.getParentFile().mkdirs();
		// open file
		FileOutputStream fos = new FileOutputStream(f);
		
		String p = oldPath;
		do {
			int len;
			if (isSplitted) {
				p = oldPath + splitsfx + index;
				index++;
			}
			
			try {
				aif = am.open(p);
				byte[] buffer = new byte[1024 * 1024];
				while ((len = aif.read(buffer)) != -1) {
					fos.write(buffer,0,len);
				}
				aif.close();
				aif = null;
			} catch (IOException e) {
				// A null stream means open itself failed, which is how a missing asset or the end
				// of the parts is detected.
				if (aif != null) {
					// The asset opened, so reading or writing failed: close both and report it.
					aif.close();
					fos.close();
					throw e;
				}
				if (isSplitted) {
					break;
				} else {
					isSplitted = true;
					index = 0; //assets 中分割文件命名是从0到n的，所以这里要用0
					continue;
				}
			}
			
			// Reaching here without the split flag means the whole asset was copied in one piece
			// and no parts are needed.
			if (!isSplitted) {
				break;
			}
		} while(true);
		
		fos.close();
	}
	
	/**
	 * Runs only when needDeepPath is set. Example: data/pkgname/abc/xmdeepthusage.txt becomes
	 * asset xmdeeppath/abc/xmdeepthusage.txt and destination
	 * /sdcard/Android/data/<package>/abc/xmdeepthusage.txt. A failure on any entry propagates and
	 * skips the remaining entries.
	 */
	public static void copyDeepPath(Context context) throws IOException {
		//检查用户app的数据存放路径是否是deeppath
		if (!needDeepPath) {
			return;
		}
		
		final String pkgname = context.getPackageName();

		for (String s_deepPathLargeFile : deepPathLargeFiles) {
			//从pkg/后面开始截取相对路径
			String assetpath = s_deepPathLargeFile.substring(s_deepPathLargeFile.indexOf("pkgname") + "pkgname/".length());
			assetpath = (deepPath + "/" + assetpath).replace("/", File.separator);
			String dstpath = ("/sdcard/Android/" + s_deepPathLargeFile.replace("pkgname", pkgname)).replace("/", File.separator);
			copyLargeFile(context, assetpath, dstpath);
		}
	}
	
	/**
	 * Maps each asset root to its external directory for this package, and HashMap iteration order
	 * decides whether data or obb goes first. An IOException while listing a root is only logged.
	 * Zip failures are only logged, while a failed file copy deletes the first-launch marker.
	 */
	public static void copyShallowFile(Context context) {
		//浅目录的分拷贝处理，只做浅目录第一层次文件的处理。对第一层次文件先检查xmzippfx。之后再检查.xmsplitsfx
		final String pkgname = context.getPackageName();
		Map<String, String> hm = new HashMap<String, String>();
		hm.put(dataPath, "/sdcard/Android/data/pkgname".replace("pkgname", pkgname).replace("/", File.separator));
		hm.put(obbPath, "/sdcard/Android/obb/pkgname".replace("pkgname", pkgname).replace("/", File.separator));
		AssetManager am = context.getAssets();
		for (String s_path : hm.keySet()) {
			String s_dstpath = hm.get(s_path);
			try {
				String[] fnames = am.list(s_path);
				for (String ff : fnames) {
					if (ff.startsWith(zippfx)) {
						try {
							//拷贝zip
							unzipFile(context, s_path + File.separator + ff, s_dstpath);
						} catch (IOException e) {
							Log.e("IOUtils", "unzip failed :" + s_path);
						}
					} else if (ff.endsWith(splitsfx + "0") || !ff.contains(splitsfx)) {
						//拷贝分拆包
						final String endstr = splitsfx + "0";
						String assfpath = s_path + File.separator + ff;
						String dstfpath = s_dstpath + File.separator + ff;
						// Example: big.obb.xmsplitsfx0 becomes big.obb, so copyLargeFile first
						// tries big.obb and then reads the numbered parts.
						if (ff.endsWith(endstr)) {
							ff = ff.substring(0, ff.length() - endstr.length());
							assfpath = s_path + File.separator + ff;
							dstfpath = s_dstpath + File.separator + ff;
						}
						try {
							copyLargeFile(context, assfpath, dstfpath);
						} catch (IOException e) {
							Log.e("IOUtils", "copy failed :" + assfpath);
							new File("/data/data/" + pkgname + "/xmfirstlaunch/tag").delete();
						}
					}
				}
			} catch (IOException e) {
				Log.e("IOUtils", "no :" + s_path);
			}
		}
	}
	
	/**
	 * Asset data is copied only on the first launch. A file copy that fails removes the tag, so the
	 * next launch copies again.
	 */
	public static void copyExData(Context context) throws IOException {
		// isFirstLaunch has already created the marker, so a deep-path failure must delete it
		// before rethrowing, or no retry would happen.
		if (!isFirstLaunch(context)) {
			return;
		}
		
		try {
			copyDeepPath(context);
		} catch (IOException e) {
			new File("/data/data/" + context.getPackageName() + "/xmfirstlaunch/tag").delete();
			throw e;
		}
		copyShallowFile(context);
	}
}
