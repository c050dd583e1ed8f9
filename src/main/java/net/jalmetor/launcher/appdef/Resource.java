/*
 * Describes one application file by name, declared size and MD5, and checks or downloads it. The
 * file lives in the owning definition's install directory and is fetched from its install base
 * URL, so the application link must be set before any file method runs. The computed MD5 is cached
 * between checks, and equality goes by name alone.
 */
package net.jalmetor.launcher.appdef;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.File;
import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jalmetor.launcher.util.BytesBuilder;
import net.jalmetor.launcher.util.Model3Helpers;
import net.jalmetor.launcher.util.UrlX;

/**
 * This class represents a downloadable resource from the internet
 *
 *
 */
public class Resource
{
	private static final Logger logger = Logger.getLogger(Resource.class.getName());
	transient ApplicationDefinition _application;
	@XStreamAlias("size") long _size;
	@XStreamAlias("md5") byte[] _md5;
	/**
	 * Cache of the MD5 of the file on disk; calculateMd5 fills it and each download attempt clears
	 * it.
	 */
	transient byte[] _calculatedMd5;
	@XStreamAlias("name") String _name;
	
	public Resource(){}
	
	public Resource(ApplicationDefinition application)
	{
		_application = application;
	}
	
	public void setApplication(ApplicationDefinition application)
	{
		_application = application;
	}

	/**
	 * Downloads into getFile(), overwriting it, and retries until the written file passes the size
	 * and checksum check; with MAX_RETRYS 3, i runs from 0 to 3, so there are four attempts. A
	 * failed check is retried like an exception. If every attempt fails, a RuntimeException is
	 * thrown whose cause is the last exception, or null when only checks failed.
	 */
	public void download(BytesBuilder.DownloadListener l)
	{
		File file = getFile();
		UrlX url = new UrlX(_application.getAppInstallBaseUrl(),getName());
		boolean completed = false;
		Exception holder = null;
		logger.info(String.format("downloading %s",url.toString()));
		for (int i=0; i<=MAX_RETRYS; i++)
		{
			_calculatedMd5 = null; // each try checks the file it has just written
			try
			{
				Model3Helpers.writeFile(file, url.downloadAsBytesBuilder(l).asBytes());
			
				if (hasMatchingFileSizesAndChecksums())
				{
					completed = true;
					break;
				}
			}catch (Exception ex)
			{
				holder = ex;
				logger.log(Level.WARNING,"error downloading " + url + " on retry " + i + " will retry " + (MAX_RETRYS-i) + " more times",ex);
			}
		}
		if (!completed)
		{
			logger.info(String.format("downloading of %s failed",url.toString()));
			if (holder != null) holder.printStackTrace();
			throw new RuntimeException("failed to download " + url,holder);
		} else {
			logger.info(String.format("downloading of %s completed successfully",url.toString()));
		}

	}
	
	
	
	private static final int MAX_RETRYS = 3; 	


	public long getSize() {
		return _size;
	}

	public void setSize(long size) {
		_size = size;
	}
	
	public String getMd5AsString()
	{
		return Model3Helpers.byteArrayToHexString(getMd5());
	}
	
	/**
	 * Takes the checksum as a hex string and stores the decoded bytes.
	 */
	public void setMd5(String hexString)
	{
		_md5 = Model3Helpers.hexStringToByteArray(hexString);
	}
	
	public byte[] getMd5() {
		return _md5;
	}
	
	public void setMd5(byte[] md5) {
		_md5 = md5;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}
	
	public File getFile()
	{
		File file = new File(_application.getAppInstallDir(),getName());
		file = file.getAbsoluteFile();
		return file;
	}
	
	
	/**
	 * Returns true if our in memory representation and on disk representation
	 * have a matching md5 check sum and matching file sizes.
	 */
	public boolean hasMatchingFileSizesAndChecksums()
	{
		// The checks run cheapest first, so a missing file or a wrong size never reads the file
		// for its MD5.
		if (!getFile().exists()) return false;
		if (!declaredAndActualFileSizesMatch()) return false;
		if (!declaredAndActualCheckSumsMatch()) return false;
		return true;
	}
	
	boolean declaredAndActualFileSizesMatch()
	{
		long expectedSize = getSize();
		long actualSize = getFile().length();
		if (expectedSize!=actualSize)
		{
			logger.warning("file size mismatch on " + getFile().getName() + "  expected = " + expectedSize + "  actual = " + actualSize);
			return false;
		}
		return true;
	}
	
	boolean declaredAndActualCheckSumsMatch()
	{
		// Reuses the cached MD5 when present, so the file is read at most once until the cache is
		// cleared.
		if (_calculatedMd5==null) calculateMd5();
		byte[] expectedMd5 = getMd5();
		if (!Model3Helpers.equals(expectedMd5, _calculatedMd5))
		{
			logger.warning("md5 mismatch on " + getFile().getName() + "  expected = " + Model3Helpers.byteArrayToHexString(expectedMd5) + "  actual = " + Model3Helpers.byteArrayToHexString(_calculatedMd5));
			return false;
		}
		return true;
		
	}
	
	/**
	 * Reads the whole file into memory, digests it and stores the result in the cache; any failure
	 * is rethrown wrapped.
	 */
	public byte[] calculateMd5()
	{
		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buffer = Model3Helpers.readFile(getFile());
			byte[] result = md5.digest(buffer);
			_calculatedMd5 = result;
			return result;
		} catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public String toString()
	{
		return _name;
	}
	


	/**
	 * Hash and equality use only the name, so two resources with the same name are equal whatever
	 * their size or checksum.
	 */
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_name == null) ? 0 : _name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Resource other = (Resource) obj;
		if (_name == null) 
		{ 
			if (other._name != null)
				return false;
		} 
		else if (!_name.equals(other._name))
			return false;
		return true;
	}
}
