/*
 * Stands in for the server connection by answering requests from in-memory maps that callers fill
 * in. get and put ignore the query and body and look records up in mockData by key. It is global
 * and non-critical, so a failed init is reported rather than treated as fatal.
 */
package eye.service;

import eye.transfer.EyeRecord;
import eye.transfer.ServerConnectionService;
import eye.util.NamedMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MockConnectionService extends ServerConnectionService {

   public Map<String, File> mockFiles = new HashMap<>();
   public NamedMap<EyeRecord> mockData = new NamedMap<>();

   public MockConnectionService() {
      globalService = true;
   }

   @Override
   public String computeAddress() {
      return "Mock";
   }

   @Override
   public EyeRecord get(String path, Map<String, String> query) {
      assert (isReady());
      return mockData.require(path);
   }

   /**
    * Keys on the last path segment, so "a/b/rec" gives "rec". A path with no slash is used whole
    * because lastIndexOf returns -1.
    */
   public EyeRecord getRecord(String path) {
      // look directly at the mock data
      String name = path.substring(path.lastIndexOf("/") + 1);
      return mockData.require(name);
   }

   @Override
   public boolean isCritical() {
      return false;
   }

   @Override
   public EyeRecord put(String key, String body,
         Map<String, String> query) {
      return mockData.require(key);
   }

   @Override
   protected void init() {
   }


}
