// Stand-in for androidx.wear.protolayout, which no registry here serves: only the builders and
// constants that SaathTileService calls. Nothing is rendered; each builder keeps the values given
// to it, so that a built tile can be read back.
package androidx.wear.protolayout

object ColorBuilders {
    class ColorProp(val argb: Int)

    fun argb(colorArgb: Int) = ColorProp(colorArgb)
}

object DimensionBuilders {
    interface ContainerDimension

    class DpProp(val value: Float) : ContainerDimension

    class SpProp(val value: Float)

    object ExpandedDimensionProp : ContainerDimension

    fun dp(value: Float) = DpProp(value)

    fun sp(value: Float) = SpProp(value)

    fun expand() = ExpandedDimensionProp
}

object ActionBuilders {
    interface Action

    class AndroidActivity(val packageName: String, val className: String) {
        class Builder {
            private var packageName = ""
            private var className = ""
            fun setPackageName(name: String) = apply { packageName = name }
            fun setClassName(name: String) = apply { className = name }
            fun build() = AndroidActivity(packageName, className)
        }
    }

    class LaunchAction(val androidActivity: AndroidActivity?) : Action {
        class Builder {
            private var androidActivity: AndroidActivity? = null
            fun setAndroidActivity(activity: AndroidActivity) = apply { androidActivity = activity }
            fun build() = LaunchAction(androidActivity)
        }
    }
}

object ModifiersBuilders {
    class Clickable(val id: String, val onClick: ActionBuilders.Action?) {
        class Builder {
            private var id = ""
            private var onClick: ActionBuilders.Action? = null
            fun setId(id: String) = apply { this.id = id }
            fun setOnClick(action: ActionBuilders.Action) = apply { onClick = action }
            fun build() = Clickable(id, onClick)
        }
    }

    class Padding(val all: DimensionBuilders.DpProp?) {
        class Builder {
            private var all: DimensionBuilders.DpProp? = null
            fun setAll(value: DimensionBuilders.DpProp) = apply { all = value }
            fun build() = Padding(all)
        }
    }

    class Semantics(val contentDescription: String) {
        class Builder {
            private var contentDescription = ""
            fun setContentDescription(description: String) = apply { contentDescription = description }
            fun build() = Semantics(contentDescription)
        }
    }

    class Modifiers(val clickable: Clickable?, val padding: Padding?, val semantics: Semantics?) {
        class Builder {
            private var clickable: Clickable? = null
            private var padding: Padding? = null
            private var semantics: Semantics? = null
            fun setClickable(value: Clickable) = apply { clickable = value }
            fun setPadding(value: Padding) = apply { padding = value }
            fun setSemantics(value: Semantics) = apply { semantics = value }
            fun build() = Modifiers(clickable, padding, semantics)
        }
    }
}

object LayoutElementBuilders {
    const val TEXT_OVERFLOW_ELLIPSIZE = 1
    const val FONT_WEIGHT_MEDIUM = 500
    const val FONT_WEIGHT_BOLD = 700
    const val HORIZONTAL_ALIGN_CENTER = 2
    const val VERTICAL_ALIGN_CENTER = 2

    interface LayoutElement

    class FontStyle(val size: DimensionBuilders.SpProp?, val color: ColorBuilders.ColorProp?, val weight: Int) {
        class Builder {
            private var size: DimensionBuilders.SpProp? = null
            private var color: ColorBuilders.ColorProp? = null
            /**
             * Weight reads back as FONT_WEIGHT_MEDIUM when setWeight is never called, unlike the
             * library's FontStyle, which leaves the weight unset, so its getter gives null.
             */
            private var weight = FONT_WEIGHT_MEDIUM
            fun setSize(value: DimensionBuilders.SpProp) = apply { size = value }
            fun setColor(value: ColorBuilders.ColorProp) = apply { color = value }
            fun setWeight(value: Int) = apply { weight = value }
            fun build() = FontStyle(size, color, weight)
        }
    }

    class Text(val text: String, val maxLines: Int, val overflow: Int, val fontStyle: FontStyle?) : LayoutElement {
        class Builder {
            private var text = ""
            private var maxLines = 1
            private var overflow = 0
            private var fontStyle: FontStyle? = null
            fun setText(value: String) = apply { text = value }
            fun setMaxLines(value: Int) = apply { maxLines = value }
            fun setOverflow(value: Int) = apply { overflow = value }
            fun setFontStyle(value: FontStyle) = apply { fontStyle = value }
            fun build() = Text(text, maxLines, overflow, fontStyle)
        }
    }

    class Spacer(val height: DimensionBuilders.DpProp?) : LayoutElement {
        class Builder {
            private var height: DimensionBuilders.DpProp? = null
            fun setHeight(value: DimensionBuilders.DpProp) = apply { height = value }
            fun build() = Spacer(height)
        }
    }

    class Column(val horizontalAlignment: Int, val contents: List<LayoutElement>) : LayoutElement {
        class Builder {
            private var horizontalAlignment = HORIZONTAL_ALIGN_CENTER
            private val contents = mutableListOf<LayoutElement>()
            fun setHorizontalAlignment(value: Int) = apply { horizontalAlignment = value }
            fun addContent(element: LayoutElement) = apply { contents += element }
            fun build() = Column(horizontalAlignment, contents.toList())
        }
    }

    class Box(
        val width: DimensionBuilders.ContainerDimension?,
        val height: DimensionBuilders.ContainerDimension?,
        val horizontalAlignment: Int,
        val verticalAlignment: Int,
        val modifiers: ModifiersBuilders.Modifiers?,
        val contents: List<LayoutElement>,
    ) : LayoutElement {
        class Builder {
            private var width: DimensionBuilders.ContainerDimension? = null
            private var height: DimensionBuilders.ContainerDimension? = null
            private var horizontalAlignment = HORIZONTAL_ALIGN_CENTER
            private var verticalAlignment = VERTICAL_ALIGN_CENTER
            private var modifiers: ModifiersBuilders.Modifiers? = null
            private val contents = mutableListOf<LayoutElement>()
            fun setWidth(value: DimensionBuilders.ContainerDimension) = apply { width = value }
            fun setHeight(value: DimensionBuilders.ContainerDimension) = apply { height = value }
            fun setHorizontalAlignment(value: Int) = apply { horizontalAlignment = value }
            fun setVerticalAlignment(value: Int) = apply { verticalAlignment = value }
            fun setModifiers(value: ModifiersBuilders.Modifiers) = apply { modifiers = value }
            fun addContent(element: LayoutElement) = apply { contents += element }
            fun build() = Box(width, height, horizontalAlignment, verticalAlignment, modifiers, contents.toList())
        }
    }
}

object TimelineBuilders {
    /** One entry, shown from now on: the layout that the tile was built with. */
    class Timeline(val layout: LayoutElementBuilders.LayoutElement) {
        companion object {
            @JvmStatic
            fun fromLayoutElement(layoutElement: LayoutElementBuilders.LayoutElement) = Timeline(layoutElement)
        }
    }
}

object ResourceBuilders {
    class Resources(val version: String) {
        class Builder {
            private var version = ""
            fun setVersion(value: String) = apply { version = value }
            fun build() = Resources(version)
        }
    }
}
