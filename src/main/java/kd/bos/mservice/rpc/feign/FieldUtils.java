/*
 * Sets a named field through reflection, searching the object's class and then its superclasses.
 * The Field found is cached under the class name joined directly to the field name.
 */
package kd.bos.mservice.rpc.feign;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class FieldUtils {
	
	private static Map<String,Field > fieldMap = new ConcurrentHashMap<String, Field>();

	public static void setFiledValue(String fieldName, Object obj,
			Object value) {
		// A null object, or a field found nowhere below Object, is silently ignored.
		if (null == obj) {
			return;
		}
		String fieldKey = obj.getClass().getName() + fieldName;
		Field field = fieldMap.get(fieldKey);
		if (field == null) {
			// The search and cache write run under the class lock, and the map read above does
			// not.
			synchronized (FieldUtils.class) {
				for (Class<?> clazz = obj.getClass(); clazz != Object.class; clazz = clazz
						.getSuperclass()) {
					try {
						field = clazz.getDeclaredField(fieldName);
						break;
					} catch (Exception e) {
						// 当前类没有该字段，继续在父类中查找
					}
				}
				if (field != null) {
					fieldMap.put(fieldKey, field);
				}
			}
		}
		if(field == null) {
			return;
		}
		field.setAccessible(true);
		try {
			field.set(obj, value);
		} catch (Exception e) {
			// Any set failure, such as a type mismatch, is rethrown as a KDException carrying the
			// cause's text.
			throw new KDException(BosErrorCode.openFeign, "set filed exception :" + e);
		}
	}

}
