/*
 * Builds a fixed lookup table from Chinese country and region names to drawable resource ids,
 * filled once when the object is first used. Callers read the map directly with an exact name. A
 * name not added here gives null from the lookup, so callers must handle a missing icon.
 */
package com.github.shadowsocks.utils

import com.github.shadowsocks.R

import java.util.HashMap

object AreaConstant {
    /**
     * This is declared before the init block because Kotlin runs property initializers and init
     * blocks in source order; below it, the inserts would hit a map that was never created. Keys
     * must match exactly, with no trimming or partial matching.
     */
    val areaIconMap = HashMap<String, Int>()

    /**
     * Runs once, during the object's class initialization, so every reader sees the map already
     * filled.
     */
    init {
        // Each entry pairs a name with a resource id from the app's R class. Adding a key that is
        // already present would overwrite the earlier id.
        areaIconMap["美国"] = R.drawable.ic_us
        areaIconMap["日本"] = R.drawable.ic_jp
        areaIconMap["香港"] = R.drawable.ic_hk
        areaIconMap["台湾"] = R.drawable.ic_tw
        areaIconMap["澳洲"] = R.drawable.ic_au
        areaIconMap["欧洲"] = R.drawable.ic_eu
        areaIconMap["德国"] = R.drawable.ic_de
        areaIconMap["新加坡"] = R.drawable.ic_sg
        areaIconMap["韩国"] = R.drawable.ic_kr
        areaIconMap["俄罗斯"] = R.drawable.ic_ru
        areaIconMap["英国"] = R.drawable.ic_gb
        areaIconMap["越南"] = R.drawable.ic_vn
        areaIconMap["老挝"] = R.drawable.ic_la
        areaIconMap["柬埔寨"] = R.drawable.ic_kh
        areaIconMap["泰国"] = R.drawable.ic_th
        areaIconMap["缅甸"] = R.drawable.ic_mm
        areaIconMap["马来西亚"] = R.drawable.ic_my
        areaIconMap["印度"] = R.drawable.ic_in
        areaIconMap["法国"] = R.drawable.ic_fr
        areaIconMap["哥伦比亚"] = R.drawable.ic_co
        areaIconMap["巴西"] = R.drawable.ic_br
        areaIconMap["阿根廷"] = R.drawable.ic_ar
        areaIconMap["智利"] = R.drawable.ic_cl
        areaIconMap["瑞士"] = R.drawable.ic_ch
        areaIconMap["捷克"] = R.drawable.ic_cz
        areaIconMap["波兰"] = R.drawable.ic_pl
        areaIconMap["匈牙利"] = R.drawable.ic_hu
        areaIconMap["奥地利"] = R.drawable.ic_at
        areaIconMap["乌克兰"] = R.drawable.ic_ua
        areaIconMap["立陶宛"] = R.drawable.ic_lt
        areaIconMap["爱尔兰"] = R.drawable.ic_ie
        areaIconMap["荷兰"] = R.drawable.ic_nl
        areaIconMap["菲律宾"] = R.drawable.ic_ph
        // A second name for the same drawable as 澳洲 above, so both spellings give one icon.
        areaIconMap["澳大利亚"] = R.drawable.ic_au
        areaIconMap["土耳其"] = R.drawable.ic_tr
        areaIconMap["保加利亚"] = R.drawable.ic_bg
        areaIconMap["拉脱维亚"] = R.drawable.ic_lv
        areaIconMap["南非"] = R.drawable.ic_za
        areaIconMap["西班牙"] = R.drawable.ic_es
        areaIconMap["以色列"] = R.drawable.ic_il
        areaIconMap["意大利"] = R.drawable.ic_it
        areaIconMap["卢森堡"] = R.drawable.ic_lu
        areaIconMap["希腊"] = R.drawable.ic_gr
        areaIconMap["比利时"] = R.drawable.ic_be
        areaIconMap["爱沙尼亚"] = R.drawable.ic_ee
        areaIconMap["马其顿"] = R.drawable.ic_mk
        areaIconMap["加拿大"] = R.drawable.ic_ca
        areaIconMap["阿尔巴尼亚"] = R.drawable.ic_al
        areaIconMap["芬兰"] = R.drawable.ic_fi
        areaIconMap["挪威"] = R.drawable.ic_no
        areaIconMap["埃及"] = R.drawable.ic_eg
        areaIconMap["瑞典"] = R.drawable.ic_se
        areaIconMap["罗马尼亚"] = R.drawable.ic_ro
        areaIconMap["巴基斯坦"] = R.drawable.ic_pk
        areaIconMap["阿联酋"] = R.drawable.ic_ae
        areaIconMap["沙特阿拉伯"] = R.drawable.ic_sa
        areaIconMap["新西兰"] = R.drawable.ic_nz
        areaIconMap["冰岛"] = R.drawable.ic_is
        areaIconMap["摩尔多瓦"] = R.drawable.ic_md
        areaIconMap["塞尔维亚"] = R.drawable.ic_rs
        areaIconMap["斯洛文尼亚"] = R.drawable.ic_si
        areaIconMap["马恩岛"] = R.drawable.ic_im
        areaIconMap["墨西哥"] = R.drawable.ic_mx
        areaIconMap["圣多美"] = R.drawable.ic_st
        areaIconMap["斯洛伐克"] = R.drawable.ic_sk
        areaIconMap["哈萨克斯坦"] = R.drawable.ic_kz
        // The long and short forms both map to ic_bd, and the next two lines do the same for
        // ic_id, so either spelling finds an icon.
        areaIconMap["孟加拉国"] = R.drawable.ic_bd
        areaIconMap["孟加拉"] = R.drawable.ic_bd
        areaIconMap["印尼"] = R.drawable.ic_id
        areaIconMap["印度尼西亚"] = R.drawable.ic_id
        areaIconMap["克罗地亚"] = R.drawable.ic_hr
        areaIconMap["哥斯达黎加"] = R.drawable.ic_cr
    }
}
