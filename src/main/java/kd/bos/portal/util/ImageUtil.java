/*
 * Normalizes portal image URLs. It strips version suffixes and treats six fixed bundled paths
 * specially: getFullImageUrl leaves them as they are, while getStaticResourceFullImageUrl prefixes
 * them with the domain context URL. getFullImageUrl sends other relative paths through
 * UrlService's auth-check URL. The current user's avatar falls back to the default person image.
 */
package kd.bos.portal.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.RevProxyUtil;
import kd.sdk.annotation.SdkInternal;

public class ImageUtil {
	
	/**
	 * Lookups against this list are exact string matches, so a listed path with a version suffix
	 * or different case is not recognized.
	 */
	private static List<String> staticImage = new ArrayList<>();
	
	static {
		staticImage.add("/images/pc/emotion/default_person_82_82.png");
		staticImage.add("/icons/pc/other/superAdministrators_38_38.png");
		staticImage.add("/private/universe_ad.png");
		staticImage.add("/private/super_ad.png");
		staticImage.add("/private/audit_ad.png");
		staticImage.add("/private/safe_ad.png");
	}

	@SdkInternal
	public static String removeVersion(String imageUrl) {
		if (imageUrl == null) {
			return null;
		}
		String newUrl = imageUrl;
		// Example: "/a.png?v=2&v=3" is first cut to "/a.png". The "&v=" cut is then taken from
		// that result, so the return is "/a.png". A match at index 0 is
		// ignored.
		if (imageUrl.indexOf("?v=") > 0) {
			newUrl = imageUrl.substring(0, imageUrl.indexOf("?v="));
		}

		// Also cuts a version that follows other parameters, e.g. "/a.png?x=1&v=2": "?v=" is
		// absent, so only this step applies and the result is "/a.png?x=1".
		if (newUrl.indexOf("&v=") > 0) {
			newUrl = newUrl.substring(0, newUrl.indexOf("&v="));
		}
		
		return newUrl;
	}

	/**
	 * 全量路径图片获取，仅作为：公共首页摘要部分，消息类型图标，获取用户头像使用！！！请勿乱用
	 */
	@SdkInternal
	public static String getFullImageUrl(String avatarPath) {
		if (!avatarPath.toLowerCase(Locale.ENGLISH).startsWith("http")
				&& !staticImage.contains(avatarPath)) {
			// 非静态图片都需要鉴权，如头像
			avatarPath = UrlService.getCheckAuthImageUrl(avatarPath);
		}
		return avatarPath;
	}

	public static String getStaticResourceFullImageUrl(String avatarPath) {
		// Paths outside the static list are returned exactly as given.
		if(staticImage.contains(avatarPath)) {
			String domainUrl = UrlService.getDomainContextUrl();			
			avatarPath = RevProxyUtil.removeSlash(domainUrl) + avatarPath;
		}
		return avatarPath;
	}
	
	@SdkInternal
	public static String getCurrentUserAvatarPath(boolean isGetFullPath) {
		long userId = RequestContext.get().getCurrUserId();
		Map<Long, String> userAvatarPathMap = UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId),
				isGetFullPath);
		// A null or empty map and a blank entry for this user both give the default image as a
		// relative path, whatever isGetFullPath is.
		if (!CollectionUtils.isEmpty(userAvatarPathMap)) {
			String imgURL = userAvatarPathMap.get(userId);
			return StringUtils.isBlank(imgURL) ? "/images/pc/emotion/default_person_82_82.png"
					: imgURL;
		} else {
			return "/images/pc/emotion/default_person_82_82.png";
		}
	}

}
