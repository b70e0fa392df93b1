package com.zallador.apigateway.passman.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.webmethods.sc.security.passman.PasswordWrapper;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomDataStoreTest {

  @Test
  void storeAndRemoveAreToldToEveryListenerEvenWhenOneFails(@TempDir Path dir) throws Exception {
    List<String> told = new ArrayList<>();
    PassmanStoreListener failing = new PassmanStoreListener() {
      public void store(String key, PasswordWrapper wrapper) throws Exception {
        throw new Exception("listener down");
      }

      public void remove(String key) throws Exception {
        throw new Exception("listener down");
      }
    };
    PassmanStoreListener recording = new PassmanStoreListener() {
      public void store(String key, PasswordWrapper wrapper) {
        told.add("store " + key + " " + wrapper.getPassword());
      }

      public void remove(String key) {
        told.add("remove " + key);
      }
    };
    String before = CustomDataStore.getDefaultDataStoreInstance().getFileName();
    CustomDataStore.addListener(failing);
    CustomDataStore.addListener(recording);
    try {
      CustomDataStore store = new CustomDataStore();
      store.setFileName(dir.resolve("txnPassStore.dat").toString());
      PasswordWrapper wrapper = new PasswordWrapper("s3cret", "OBF");
      store.store("gateway.es.password", wrapper);
      assertSame(wrapper, store.retrieve("gateway.es.password"));
      assertSame(wrapper, store.remove("gateway.es.password"));
      assertEquals(List.of("store gateway.es.password s3cret", "remove gateway.es.password"), told);
    } finally {
      CustomDataStore.removeListener(failing);
      CustomDataStore.removeListener(recording);
      CustomDataStore.getDefaultDataStoreInstance().setFileName(before);
    }
  }
}
