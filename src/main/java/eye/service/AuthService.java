/*
 * Holds the signed-in account's name, password, display label and role flags as a service that
 * callers reach through the ServiceEnv. The no-argument get() looks the service up and starts it
 * if it has not started yet, while get(env) only looks it up. isAdminUser reads adminAccount
 * through get() and turns any throwable into false. isInstitutional and isDebuggingAccount build
 * on these fields.
 */
package eye.service;

import eye.util.StringUtil;
import eye.util.logging.Log;

public abstract class AuthService extends EyeService {

   public static String NAME_KEY = "Name", PASSWORD_KEY = "Password";
   public static final String DEBUG_DATA_KEY = "debug-data",
         SUPER_ADMIN_MODE = "superAdminMode";

   private boolean isInstitutional;

   /**
    * Throws if the environment has no instance. It calls start only when isStarting is false, so
    * repeated calls never start the service twice.
    */
   public static AuthService get() {
      AuthService auth = ServiceEnv.get().requireService(
            AuthService.class);
      if (auth == null) {
         throw new IllegalStateException(
               "Auth Service must be initialized with environment");
      }
      if (!auth.isStarting()) {
         auth.start(ServiceEnv.get());
      }
      return auth;
   }

   /**
    * A null env falls back to the current environment. Unlike get(), this never starts the
    * service.
    */
   public static AuthService get(ServiceEnv env) {
      if (env == null) {
         env = ServiceEnv.get();
      }
      return env.requireService(AuthService.class);
   }

   public static boolean isAdminUser() {
      try {
         return get().adminAccount;
      } catch (Throwable e) {
         return false;
      }
   }

   // subclass can change these values
   protected String userName, password;

   private String userLabel;
   public boolean adminAccount, superAdminMode, useDebugData;

   public void clear() {
      Log.config("Clear username and password", "auth");
      setUserName(null);
      setPassword(null);
   }

   public String getPassword() {
      return password;
   }

   public String getUserLabel() {
      // Falls back to the user name when no label was set.
      return userLabel == null ? getUserName() : userLabel;
   }

   public String getUserName() {
      return userName;
   }

   /**
    * The checks run in order: a null name gives false, then admin accounts, the "_student" suffix,
    * the fixed name list and a domain substring. Padding both sides with spaces matches whole
    * entries only, so "TesterTwo" matches but "Tester" does not.
    */
   public boolean isDebuggingAccount() {
      if (userName == null)
         return false;
      if (adminAccount)
         return true;
      else if (userName.endsWith("_student"))
         return true;
      else if ((" tester1@mail.example tester2@mail.example TesterTwo tester3@mail.example TesterFour TesterFive tester6@mail.example tester7@mail.example tester5@mail.example TesterEight testeraccount ")
            .contains(" " + userName + " "))
         return true;
      else if (userName.contains("staff.example"))
         return true;
      return false;
   }

   public boolean isInstitutional() {
      // The admin check goes through get(), so it reads the instance registered in the
      // environment.
      return isInstitutional || isAdminUser();
   }

   public boolean isUserPresent() {
      // True only when both the name and the password are non-empty.
      return StringUtil.notEmpty(password) && StringUtil.notEmpty(userName);
   }

   public void setInstitutional(boolean isInstitutional) {
      this.isInstitutional = isInstitutional;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   public void setUserLabel(String userLabel) {
      this.userLabel = userLabel;
   }

   public void setUserName(String userName) {
      Log.config("Set account to " + userName, "auth");
      this.userName = userName;
   }

   public void update() {
   }

   @Override
   protected void init() {
      Log.config("init auth service", "auth");
   }
}
