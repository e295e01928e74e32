package eye.service;

import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeYaml;

import java.util.Map;

/**
 * Sends requests to the server and reads its replies as records.
 */
public abstract class ConnectionService extends EyeService {
   /** reply keys: a message shown to the user, and one reported to the admin */
   public static final String USER_MESSAGE = "userMessage", ADMIN_MESSAGE = "adminMessage";

   private String address;
   private Flavor flavor;

   public static ConnectionService get() {
      return ServiceEnv.get().ensureConnectionService();
   }

   /**
    * A new EyeYaml per call, as in getYaml.
    */
   public static EyeTable loadTable(String yaml) {
      return new EyeYaml().loadTable(yaml);
   }

   public abstract EyeRecord get(String path, Map<String, String> params);

   /** the server base address, ending in "/"; computed once */
   public String getAddress() {
      if (address == null)
         address = computeAddress();
      return address;
   }

   public AuthService getAuthService() {
      return AuthService.get();
   }

   public Flavor getFlavor() {
      return flavor;
   }

   public String getPassword() {
      return getAuthService().getPassword();
   }

   public String getUserName() {
      return getAuthService().getUserName();
   }

   /** a fresh reader and writer of the record text, as SnakeYAML is not thread safe */
   public EyeYaml getYaml() {
      return new EyeYaml();
   }

   public boolean isProd() {
      // Computing the address sets the flavor, so it must run before the flavor is read.
      getAddress();
      return flavor == Flavor.prod;
   }

   public EyeRecord put(String path, EyeRecord record, Map<String, String> params) {
      // Sends the record as its YAML text.
      return put(path, record.toYaml(), params);
   }

   public abstract EyeRecord put(String path, String body, Map<String, String> params);

   public void setFlavor(Flavor flavor) {
      this.flavor = flavor;
   }

   /** computes the base address and, as it goes, the flavor */
   protected abstract String computeAddress();

   @Override
   protected void init() {
      // Computes the address at start, so the flavor is known before isProd or getFlavor is used.
      getAddress();
   }

   public enum Flavor {
      prod, testing, beta, alpha, localhost
   }
}
