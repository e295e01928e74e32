/*
 * Checks that ServiceUtil.getDefaultTypeName names a service after its concrete class,
 * SampleService, and not after the abstract class between it and EyeService.
 */
package eye.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ServiceUtilTest {

   abstract static class AbstractSampleService extends EyeService {
   }

   static class SampleService extends AbstractSampleService {
      @Override
      protected void init() {
      }
   }

   @Test
   public void abstractParentIsNotTheKey() {
      assertEquals("SampleService", ServiceUtil.getDefaultTypeName(SampleService.class));
   }
}
