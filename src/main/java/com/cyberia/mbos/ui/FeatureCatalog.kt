package com.cyberia.mbos.ui

import com.cyberia.mbos.BuildConfig

/** 工具箱与搜索列出的功能。 */
object FeatureCatalog {
    data class Feature(val id: String, val title: String, val category: String, val desc: String)

    val ALL: List<Feature> = listOfNotNull(
        Feature("torch", "手电筒", "灯光", "把 5×5 点阵当灯用：常亮、爆闪、SOS"),
        Feature("pointer", "空中鼠标", "控制", "用板子的姿态控制指针"),
        Feature("scriptinfo", "脚本信息", "脚本", "查看板上运行的脚本"),
        Feature("settings", "设置", "系统", "外观、连接与更新"),
        Feature("update", "检查更新", "系统", "获取新版本"),
        Feature("devtools", "开发者工具", "系统", "日志打包与分享").takeIf { BuildConfig.IS_DEVTEST },
    )

    /** 分类按首次出现的顺序。 */
    val CATEGORIES: List<String> = ALL.map { it.category }.distinct()
}
