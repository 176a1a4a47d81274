package com.galrotia.nlstore.module.banners;

import java.io.Serializable;

/**
 * Answer of the NG order flags request (BannersVM.get_ng_order_flags). No flag is read by the
 * present code, so no field is declared; Gson skips the keys it does not know.
 */
public class NgOrderFlagsResponse implements Serializable {
}
