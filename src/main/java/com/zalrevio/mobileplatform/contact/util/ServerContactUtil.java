/*
 * Reports whether a contact is in MySoftDataManager's in-memory favourites list. Ids are compared
 * with case ignored, the check returns on the first match, and a null or empty list gives false.
 */
package com.zalrevio.mobileplatform.contact.util;

import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.contact.entity.SubContact;
import com.zalrevio.util.ListUtil;

public class ServerContactUtil {
    /**
     * 检测是否在内存中存在收藏信息
     */
    public static boolean isCollectedInMemory(SubContact person) {
        if (!ListUtil.isEmpty(MySoftDataManager.getInstance().getCollectServerContacts())) {
            for (SubContact serverContact : MySoftDataManager.getInstance().getCollectServerContacts()) {
                if (StringUtils.getNoneNullString(person.getId()).equalsIgnoreCase(serverContact.getId())) {
                    return true;
                }
            }
        }
        return false;
    }
}
