package com.lansabex.fdp.rn.plugin.info.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application(마이크로앱) 고유 정보를 조회하기 위한 기능 모듈
 */
public class FDPAppInfoModule extends ReactContextBaseJavaModule {
  private static ReactApplicationContext mContext;

  public FDPAppInfoModule(ReactApplicationContext reactApplicationContext) {
    super(reactApplicationContext);
    mContext = reactApplicationContext;
  }

  /**
   * 빌드 정보를 상수로 불러오는 API
   *
   * @return Map<String, Object> : { jsonString: BuildConfig 필드를 담은 JSON 문자열 }
   */
  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    JSONObject jsonObj = new JSONObject();

    try {
      // Reads the BuildConfig of the named class by reflection. Each value is stored through
      // toString, so true becomes "true".
      Class<?> clazz = Class.forName("com.samsung.hrd.BuildConfig");
      Field[] fieldArray = clazz.getDeclaredFields();

      // 빌드컨피그의 모든 key 다, 추출
      for(Field f: fieldArray){
        // getField sees only public fields; a declared non-public field throws
        // NoSuchFieldException and discards every key collected so far.
        Field field = clazz.getField(f.getName());
        String value = field.get(null).toString();
        jsonObj.put(f.getName(), value);
      }
      constants.put("jsonString", jsonObj.toString());
    } catch (JSONException | ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
      // The fallback is the JSON text of an empty string, so the JS side can still parse it.
      constants.put("jsonString", "\"\"");
    }
    return constants;
  }
  /**
   * Module 명칭
   * @return 모듈이름
   */
  @Override
  public String getName() {
    return "FDPAppInfo";
  }
}
