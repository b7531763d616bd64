package welredor.net;

import com.github.markusbernhardt.proxy.ProxySearch;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Properties;

/*
 * This class fixes proxy environment, downloads and install program jars.
 */
public class ProxyAndDownLoadHelper {

  WelredorNet dnet;
  ProxyAndDownLoadHelper(WelredorNet d)
  {
    dnet = d;
  }


  /**
   *
   * Fixes Java Proxy environment.
   * It uses the OS default, Java and browser proxy search strategies.
   */
   public void fixProxy()
  {
        ProxySearch proxySearch = new ProxySearch();
        proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
        proxySearch.addStrategy(ProxySearch.Strategy.JAVA);
        proxySearch.addStrategy(ProxySearch.Strategy.BROWSER);

        ProxySelector proxySelector = proxySearch.getProxySelector();
        ProxySelector.setDefault(proxySelector);
  }







  /*
   * This method downloads the list file native.properties
   * and tells us if we have to download and install new code or not
   *
   * We compare
   * 1. date in list (use latest date)
   * 2. and we checks if the jars are not corrupt by comparing the SHA-1 hashes
   *    of the downloaded jars and the hashes in file. If they is different
   *    we have a corrupt jar.
   *
   * @true : we have to download and install jars
   * @false: we have a valid jarlist in native.properties
   *
   * @throws MalformedURLException, IOException, NoSuchAlgorithmException
   */
  private boolean downLoadJarList() throws MalformedURLException, IOException, NoSuchAlgorithmException
  {        
   Long oldDate = null;
   String fileName = addUserHomePatch("native.properties");
   File jarList = new File(fileName);

   if (jarList.exists())
   {
   // Check if we have an old jarlist (a file called native.properties)
   // and get the date inside that file.


      Properties prop = new Properties();
      String propfile = addUserHomePatch("native.properties");
      try (FileInputStream in = new FileInputStream(propfile)) {
        prop.load(in);
      }
       try {
       oldDate = new Long(prop.getProperty("date"));
       }
       catch (Exception e)
       {
        System.out.println(e);
        oldDate = null;
       }
   }

      
  // Downloads the file native.properties/jarlist

 saveUrl("native.properties", downloadFromMachineUrl+"dist/lib/native.properties");


 // Opens the newly downloaded file native.properties

   Properties prop = new Properties();
      String propfile = addUserHomePatch("native.properties");
      try (FileInputStream in = new FileInputStream(propfile)) {
        prop.load(in);
      }

 // Get the date in the new file called native.properties

   Long newDate = null;
   try {
   newDate = new Long(prop.getProperty("date"));
   } catch (Exception e)
      {
        System.out.println(e);
        newDate = null;
      }

   // If there was no old native.properties (list)
   if (oldDate == null) return true;
   if (newDate == null) return true;

   // If the old list is older than the new list.
   if (oldDate < newDate) return true;

   // Check for missing or corrupt jars
   if (checkIfAllFilesExistsAndHasOkChecksum()) return false;
   return true;
  }


  /**
   *
   * This is a helper method to downLoadJarList
   *
   * This methods compares SHA-1 sums between
   * downLoaded jars and the jarlist (file native.properties) we
   * already have downloaded. If the hashes are the same no download is needed.
   *
   * @true : no download is needed
   * @false : download is needed
   */
  private boolean checkIfAllFilesExistsAndHasOkChecksum()
  {


   boolean exists = true;

   try
   {

   Properties prop = new Properties();
      String strNative = addUserHomePatch("native.properties");
      try (FileInputStream in = new FileInputStream(strNative)) {
        prop.load(in);
      }

    Iterator iter = prop.keySet().iterator();
    while (iter.hasNext())
   {
        String key = (String)iter.next();

        // Only jar entries are checked, the list also contains the date
        if (key.contains(".jar"))
        {
          if (key.equals("Welredor.jar"))
          {
            String filePath = addUserHomePatch(key);
            File f = new File(filePath);

            if (!f.exists())
                {
                    exists = false;
                }
            else
                {
                  if (!isCheckSumOK(f, prop.getProperty(key)))
                      {
                        // Only one non valid checksum is needed
                        exists = false;
                      }
                }
          }
            else
            {

             if (key.contains(".jar"))
             {
               String fileName = "lib\\"+key;

               fileName= addUserHomePatch(fileName);
                File f = new File(fileName);
                if (!f.exists())
                {
                    exists = false;
                }
                else
                {
                  if (!isCheckSumOK(f, prop.getProperty(key)))
                      {
                        exists = false;
                      }
                }
             }


            }
        }
   }

   }
   catch (Exception e)
   {
       System.out.println(e);
       exists = false;
   }

  return exists;
  }


  /**
   *
   * This method compares the SHA-1 sum of a file with a string
   *
   * @param datafile (file)
   * @param sum the sum we compare with the file's SHA-1 sum
   */
  private boolean isCheckSumOK(File datafile, String sum) throws NoSuchAlgorithmException, FileNotFoundException, IOException
  {
           MessageDigest md = MessageDigest.getInstance("SHA1");

           FileInputStream fis = new FileInputStream(datafile);

           byte[] dataBytes = new byte[1024];

           int nread = 0;
           while ((nread = fis.read(dataBytes)) != -1) {
                    md.update(dataBytes, 0, nread);
           }
           fis.close();
           byte[] mdbytes = md.digest();

           //convert the byte to hex format
           StringBuffer sb = new StringBuffer("");
           for (int i = 0; i < mdbytes.length; i++) {
                    sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
           }

           if (sb.toString().equals(sum))
           {
            return true;
           }

        return false;
  }




  private void downLoadWelredorNetJarsHelper() throws MalformedURLException, IOException, NoSuchAlgorithmException
  {
   Properties prop = new Properties();
      String fileToLoad = addUserHomePatch("native.properties");
      try (FileInputStream in = new FileInputStream(fileToLoad)) {
        prop.load(in);
      }

      Iterator iter = prop.keySet().iterator();
    while (iter.hasNext())
    {
        String key = (String)iter.next();

        // Only jar entries are downloaded, the list also contains the date
        if (key.contains(".jar"))
        {
          if (key.equals("Welredor.jar"))
          {
            saveUrl(key, downloadFromMachineUrl+"dist/"+key);

            String fname = addUserHomePatch(key);
            File f1 = new File(fname);

            boolean isOkChecksum = isCheckSumOK(f1, prop.getProperty(key));

            if (!isOkChecksum)
            {
             saveUrl(key, downloadFromMachineUrl+"dist/"+key); // Overwrite this file
             if (!isCheckSumOK(f1, prop.getProperty(key))) throw new IOException("Wrong SHA-1: "+fname);

            }
          }
          else
          {
            if (key.contains(".jar"))
            {
            saveUrl("lib\\"+key, downloadFromMachineUrl+"dist/lib/"+key);

            String fname = addUserHomePatch("lib\\"+key);
            File f1 = new File(fname);
            boolean isOkChecksum = isCheckSumOK(f1, prop.getProperty(key));

            if (!isOkChecksum)
            {
             saveUrl("lib\\"+key, downloadFromMachineUrl+"dist/lib/"+key); // Overwrite this file
             if (!isCheckSumOK(f1, prop.getProperty(key))) throw new IOException("Wrong SHA-1: "+fname);

            }

            }
          }
        }
    }
  }


    /**
     *
     * You must run this method to make sure that all needed
     * jars are downloaded and installed
     * and if needed download and setup it
     *
     */
    public void downLoadWelredorNetJars() throws MyException {

        String lib = addUserHomePatch("lib");
        new File(lib).mkdirs(); // Just in case it is not created.

        boolean downloadProgram = false;

        // First try without any proxy setup
        try
        {
            downloadProgram = downLoadJarList();
            if (downloadProgram)
            {
                downLoadWelredorNetJarsHelper();
            }
        }
        catch (NoSuchAlgorithmException | MalformedURLException e)
        {
        }
          catch (IOException ex)
          {

           // A network setup problem on this machine
           // probably a proxy problem
           // we must try to fix that

            try {
                    // Try to fix proxy setup for Java  (problem)
                    fixProxy();
                    downloadProgram = downLoadJarList();

                    // We have a valid jarlist, so Just make sure all jars are downloaded
                    if (downloadProgram)
                    {
                        downLoadWelredorNetJarsHelper();
                    }

            } catch (NoSuchAlgorithmException | MalformedURLException e)
            {
            } catch (IOException ex1)
            {
                    MyException mex = new MyException();
                    mex.setStackTrace(ex1.getStackTrace());
                    throw mex;
            }
          } // End catch (IOException ex)


    } // End downLoadWelredorNetJars()

    String downloadFromMachineUrl = "https://downloads.example/";
    
    public  String addUserHomePatch(String path)
    {
     String userHome = System.getProperty("user.home");
     String pathToAdd = userHome +"\\.dietistnet\\";
     path = pathToAdd+path;
     replaceForwardSlashWithBackwardSlash(path);
     return path;
    }

    public String replaceForwardSlashWithBackwardSlash(String str)
    {
        str = str.replace("/", "\\");
        return str;
    }

   /**
    * Downloads a file from internet
    *
    * @param filename the downloaded end file name will be stored
    * @param urlString the http address to the source
    * @throws MalformedURLException, IOException
   **/
    public void saveUrl( String filename, String urlString)
                                  throws MalformedURLException, IOException
      {

          // Store under the user's .dietistnet folder
          filename = addUserHomePatch(filename);

          BufferedInputStream in = null;
          FileOutputStream fout = null;
          try
          {
              in = new BufferedInputStream(new URL(urlString).openStream());
              fout = new FileOutputStream(filename);

              final byte data[] = new byte[1024];
              int count;
              while ((count = in.read(data, 0, data.length)) != -1)
              {
                dnet.fireNotification();
                fout.write(data, 0, count);
              }
          }
          finally
          {
              if (in != null)
              {
                  in.close();
              }

              if (fout != null)
              {
                  fout.flush();
                  fout.close();
              }
          }
      }
  
}
