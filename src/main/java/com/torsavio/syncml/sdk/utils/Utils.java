/*
 * Builds a server URL by putting the scheme and host of a new URL in front of the path of an old
 * one.
 */
package com.torsavio.syncml.sdk.utils;

public final class Utils
{
	
	    public static String extractServerUrl(String oldUrl,
	            String inputUrl)
	    {
	    	// A null oldUrl returns inputUrl unchanged, even if it is null; a null inputUrl
	    	// returns oldUrl.
	    	if(oldUrl!=null )
	    	{
	    		if(inputUrl == null) {
	    			inputUrl =oldUrl;
	    		} else {
	                 String resultUrl = oldUrl;
	                 
	                 try { 
	                     
	                  // The base ends at the first slash after the scheme separator; if oldUrl
	                  // lacks ://, indexOf gives -1 and the search starts at index 2.
	                  int oldUrlBaseEndIdx = 
	                             oldUrl.indexOf("/",oldUrl.indexOf("://") + 3);
	                   if(oldUrlBaseEndIdx>0) 
	                   {
	                    int inputUrlTmpIdx = inputUrl.indexOf("://");
	                   
	                    if(inputUrlTmpIdx!=-1)
	                    {
	                     int inputUrlBaseEndIdx =
	                                     inputUrl.indexOf("/",inputUrlTmpIdx + 3);
	                     // An input URL without a path is its own base.
	                     String inputUrlBase = inputUrlBaseEndIdx > 0
	                             ? inputUrl.substring(0,inputUrlBaseEndIdx) : inputUrl;
	                     resultUrl = inputUrlBase+  
	                      oldUrl.substring(oldUrlBaseEndIdx);
	                    }
	                   } else {
	                    // When oldUrl has no path, the result is just the scheme and host of
	                    // inputUrl; an inputUrl without :// leaves oldUrl as the result.
	                    int inputUrlTmpIdx = inputUrl.indexOf("://");
	                    if(inputUrlTmpIdx!=-1)
	                    {
	                     int inputUrlBaseEndIdx =
	                                     inputUrl.indexOf("/",inputUrlTmpIdx + 3);
	                     if(inputUrlBaseEndIdx > 0){
	                       resultUrl = inputUrl.substring(0,inputUrlBaseEndIdx);
	                     } else {
	                      resultUrl = inputUrl;
	                     }
	                    }
	                   }
	                 } catch(Exception e) {
	                  // Each branch assigns resultUrl only as its last step, so a caught exception
	                  // leaves oldUrl as the result.
	                  System.out.println("-----------extractServerUrl- "+e);
	                 }
	                 inputUrl = resultUrl;
	    		}
	    	}
	        return inputUrl;
	    }

}
