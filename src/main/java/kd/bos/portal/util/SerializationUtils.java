/*
 * Converts objects to and from JSON with Jackson, to and from Java native serialization bytes and
 * Base64, and between byte arrays and comma-separated decimal text. Two shared ObjectMappers are
 * built once in the static block; both use the same date format and ignore unknown properties, and
 * omap2 also leaves out null fields when writing. Each JSON call runs inside a trace span tagged
 * with the JSON text. Checked failures are rethrown as RuntimeException.
 */
package kd.bos.portal.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 序列化/反序列化工具类
 */
public final class SerializationUtils {

	private static final String CONTENT = "content";

	private static ObjectMapper omap = new ObjectMapper();

	private static ObjectMapper omap2;

	static {
		// Dates are written in the full date-time pattern. Parsing accepts either that pattern or
		// a date-only yyyy-MM-dd string.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") {
			private static final long serialVersionUID = 1L;
			private SimpleDateFormat shortSDF = new SimpleDateFormat("yyyy-MM-dd");

			@Override
			public Date parse(String source) throws ParseException {
				if (source == null)
					return null;
				// Strings of at most 10 characters, such as a bare yyyy-MM-dd value, are parsed
				// with shortSDF. Longer strings use the full pattern. A null source returns null.
				if (source.length() <= 10) {
					// shortSDF is one SimpleDateFormat instance shared by every parse through this
					// format. SimpleDateFormat is not thread-safe, so the lock serialises its use.
					synchronized (shortSDF) {
						return shortSDF.parse(source);
					}

				} else {
					return super.parse(source);
				}

			}
		};
		// Both mappers receive this same sdf instance, so they read and write dates identically.
		omap.setDateFormat(sdf);
		// Unknown JSON properties are skipped instead of failing, so payloads with extra fields
		// still bind.
		omap.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		omap2 = new ObjectMapper();
		omap2.setDateFormat(sdf);
		// omap2 omits null-valued properties when writing. It is the mapper that toJsonString(o)
		// uses by default.
		omap2.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		omap2.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * 根据json反序列化为指定类型,注：方法不支持多态类型转换
	 * 
	 * @param content json字符串
	 * @param valueType
	 *            jsonEntity类型
	 */
	@SdkInternal
	@SuppressWarnings("unchecked")
	public static <T> T fromJsonString(String content, Class<?> valueType) {
		// The span's content tag carries the raw input, so the whole JSON goes to tracing.
		// Malformed content surfaces as a RuntimeException wrapping the Jackson error.
		try (TraceSpan span = Tracer.create("json", "fromJsonString")) {
			span.addTag(CONTENT, content);
			// The cast to T is unchecked. If the caller expects a type other than valueType, the
			// ClassCastException appears only where the value is used.
			return (T) omap.readValue(content, valueType);
		} catch (JsonParseException e) {
			throw new RuntimeException(e);
		} catch (JsonMappingException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * 根据json反序列化为指定元素类型的列表
	 */
	public static <T> List<T> fromJsonStringToList(String content, Class<?> itemType) {
		try (TraceSpan span = Tracer.create("json", "fromJsonString")) {
			span.addTag(CONTENT, content);
			// Building ArrayList<itemType> makes Jackson bind each element as itemType instead of
			// as a generic map.
			JavaType javaType = omap.getTypeFactory().constructParametricType(ArrayList.class, itemType);
			return (List<T>) omap.readValue(content, javaType);
		} catch (JsonParseException e) {
			throw new RuntimeException(e);
		} catch (JsonMappingException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 序列化json字符串 ，过滤null值
	 * 
	 * @param o
	 *            对象
	 */
	public static String toJsonString(Object o) {
		return toJsonString(o, true);
	}

	/**
	 * 序列化json字符串，可控制是否过滤null值 此方法建议非必要过滤null值时传参false
	 * null值过滤后，在读取存文件方面能减小输入输出流大小
	 * @param o
	 *            对象
	 * @param inclusionNON_NULL
	 *            是否过滤null值
	 */
	public static String toJsonString(Object o, boolean inclusionNON_NULL) {
		String result = null;
		try (TraceSpan span = Tracer.create("json", "toJsonString")) {
			ObjectMapper om;
			// true selects omap2, which drops nulls. false selects omap, which writes them as
			// null.
			if (inclusionNON_NULL)
				om = omap2;
			else
				om = omap;
			
			result = om.writeValueAsString(o);
			// The tag is added after serialising, so it holds the output JSON.
			span.addTag(CONTENT, result);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result;
	}
	
	/**
	 * 将数组转为string，与stringToIntArray配套使用
	 * @param array
	 * @return string
	 */
	public static String intArrayToString(byte[] array) {
		// A null array and an empty array both map to null, not to an empty string.
		if (array == null || array.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder(array.length * 3);
		for (int i = 0; i < array.length; i++) {
			if (i != 0)
				sb.append(",");
			// Each byte is written as a signed decimal. For example {1, -2, 127} becomes
			// "1,-2,127".
			sb.append((int) array[i]);
		}
		return sb.toString();
	}

	/**
	 * 将string转为数组，与intArrayToString配套使用
	 * @param arrayString
	 */
	public static byte[] stringToIntArray(String arrayString) {
		// Null or empty input gives null, mirroring intArrayToString.
		if (StringUtils.isEmpty(arrayString)) {
			return null;
		}
		// The initial capacity estimates one element per three characters, with a minimum of 1.
		List<Byte> list = new ArrayList<>(Math.max(arrayString.length() / 3, 1));
		// The limit -1 keeps trailing empty fields. So "1,2," yields an empty last token, which
		// Byte.parseByte rejects with NumberFormatException. Values outside -128..127 also throw.
		for (String s : arrayString.split("[,]", -1)) {
			list.add(Byte.parseByte(s));
		}
		byte[] rets = new byte[list.size()];
		for (int i = 0; i < list.size(); i++) {
			rets[i] = list.get(i);
		}
		return rets;
	}

	/**
	 * 将对象序列化为byte[]
	 * 
	 * @param o
	 */
	public static byte[] toByte(Object o) {
		ObjectOutputStream oos = null;
		ByteArrayOutputStream baos = null;
		try {
			// 序列化
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			// The object and everything it references must be Serializable, or writeObject throws;
			// that exception is rethrown as RuntimeException.
			oos.writeObject(o);
			byte[] bytes = baos.toByteArray();
			return bytes;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 将byte[]反序列化为对象
	 * 
	 * @param bytes
	 */
	public static Object fromByte(byte[] bytes) {
		// 反序列化
		ByteArrayInputStream bais = null;
		try {
			// 反序列化为对象
			bais = new ByteArrayInputStream(bytes);
			ObjectInputStream ois = new ObjectInputStream(bais);
			// readObject rebuilds an object of whatever class the stream names. If that class is
			// not on the classpath, the failure surfaces as RuntimeException.
			return ois.readObject();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 将Object序列化为Base64字符串
	 */
	public static String serializeToBase64(Object o) {
		// Uses the standard Base64 alphabet, the counterpart of deSerializeFromBase64.
		return Base64.getEncoder().encodeToString(toByte(o));
	}

	/**
	 * 将Base64字符串反序列化为Object
	 */
	public static <T> T deSerializeFromBase64(String base64String) {
		// Invalid Base64 makes the decoder throw IllegalArgumentException before any
		// deserialisation starts.
		return (T) fromByte(Base64.getDecoder().decode(base64String));
	}
}
