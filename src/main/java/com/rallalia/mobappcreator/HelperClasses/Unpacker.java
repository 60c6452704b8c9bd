/*
 * Extracts a zip stream into a directory, creating folders and writing file entries, and skips
 * entries whose canonical path lies outside it. Returns true after all entries are read, false if
 * an IOException stops extraction.
 */
package com.rallalia.mobappcreator.HelperClasses;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unpacker 
{
	public boolean unzipPack(String ROOT, InputStream stream)
	{
		boolean success = false;

		String filename;

		byte[] buf = new byte[16384];

		try 
		{
			String rootPath = new File(ROOT).getCanonicalPath();

			ZipInputStream zis = new ZipInputStream(stream);
			
			ZipEntry entry = zis.getNextEntry();

	        while (entry != null) 
	        {
				if (!entry.isDirectory())
				{
					filename = entry.getName();
					
					// ROOT is joined by plain concatenation, so it needs a trailing separator;
					// "/data/x" plus "a.txt" gives /data/xa.txt, which fails the root check and is
					// skipped.
					File file = new File(ROOT + filename);

					// Skip entries that would be written outside the target directory
					if (!isInsideRoot(rootPath, file))
					{
						entry = zis.getNextEntry();
						continue;
					}
				    
				    filename = file.getCanonicalPath();
					
					// With ROOT "/data/x/" and entry "img/a.png", the canonical path
					// /data/x/img/a.png splits into folder /data/x/img, created below, and name
					// a.png.
					filename = filename.substring(filename.lastIndexOf("/")+1);
					
					String path = file.getCanonicalPath();
					path = path.substring(0, path.lastIndexOf("/"));
					
					new File(path).mkdirs();
					
					file = new File(path, filename);
					file.createNewFile();
					
		        	FileOutputStream out = new FileOutputStream(file);

		        	int numread = 0;
		        	
		            while ( (numread = zis.read(buf)) > 0 )
		            {
		            	out.write(buf, 0, numread);
		            }

		            out.close();
		        
				}
				else
				{
					File f = new File(ROOT + entry.getName());
					if (isInsideRoot(rootPath, f))
						f.mkdir();
				}
				
				entry = zis.getNextEntry();
		    }
			
			success = true;
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			success = false;
		}

		return success;
	}

	private static boolean isInsideRoot(String rootPath, File file) throws IOException
	{
		// The canonical root has no trailing separator, so one is added; this stops a sibling such
		// as /data/x2 from matching root /data/x.
		String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}
	
}
