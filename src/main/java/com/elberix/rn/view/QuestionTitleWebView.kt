/*
 * Displays a question stem as HTML: setData wraps the given fragment in a fixed page that loads
 * KaTeX, MathJax and an xtutils script from remote hosts, adds table and math styles, and loads
 * the result as inline data. When loading finishes, the WebViewClient installed by setData injects
 * the script in js, which caps image widths at 480. The scrollbar flags, the client, JavaScript
 * and DOM storage are all set inside setData, so a view on which setData is never called shows
 * nothing and keeps the default WebView settings. setData builds the page, then installs the
 * client, then enables JavaScript, and only then loads the page.
 */
package com.elberix.rn.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 题目题干 webview
 */
class QuestionTitleWebView : WebView {
    /**
     * Script that runs itself once and starts a one-second interval. Each tick adds one to times
     * and then sets every image's width to at most 480 (800 becomes 480, 300 stays 300). On the
     * second tick the interval is cleared before the loop runs, so the loop runs on two ticks,
     * about one and two seconds after injection. Images added to the page after that are not
     * clamped.
     */
    private var js: String = ("(\n" +
            "    function () {\n" +
            "        var height = null;\n" +
            "        var times=0;\n" +
            "        var myVar=null;\n" +
            "        function changeHeight() {\n" +
            "            var myimg;\n" +
            "            times= times+1;\n" +
            "            if(times>1){\n" +
            "                window.clearInterval(myVar)\n" +
            "            }\n" +
            "            for(i=0;i <document.images.length;i++){\n" +
            "                myimg = document.images[i];\n" +
            "                myimg.width = myimg.width>=480?480:myimg.width;\n" +
            "            }\n" +
            "        }\n" +
            "        myVar= setInterval(changeHeight, 1000);\n" +
            "    } ()\n" +
            "    )")

    /**
     * Constructor for creating the view in code. Like the other two constructors, it only passes
     * its arguments to WebView; no content or settings are applied until setData is called.
     */
    constructor(context: Context?) : super(context) {}

    /**
     * Constructor used when the view is inflated from an XML layout.
     */
    constructor(
        context: Context?,
        attrs: AttributeSet?
    ) : super(context, attrs) {
    }

    /**
     * Constructor for inflation with a default style attribute.
     */
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
    }

    /**
     * 设置题干内容
     * @param content
     */
    fun setData(
        content: String
    ) {
        // getTitleHtmlDiv places content inside the div with id _div, unescaped, so any tags in
        // content become part of the page. The script at the end of body runs after that div has
        // been parsed, finds it and calls xtutils.txRender on it. If the div is not found, the if
        // guard skips rendering. The MathJax config sets skipStartupTypeset to true, so MathJax
        // does not typeset the page on load by itself.
        val data = "<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                "<head>\n" +
                "    <meta name=\"viewport\"\n" +
                "          content=\"width=device-width,initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0,user-scalable=no\">\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <link rel=\"stylesheet\" href=\"https://exer.example/katex/katex.min.css?v=202003201546\"\n" +
                "          crossorigin=\"anonymous\">\n" +
                "    <script type=\"text/javascript\" src=\"https://exer.example/katex/katex.min.js?v=202003201546\"\n" +
                "            crossorigin=\"anonymous\"></script>\n" +
                "    <script type=\"text/x-mathjax-config\">\n" +
                "    MathJax.Hub.Config({\n" +
                "        showMathMenu: false,\n" +
                "        extensions: [\"tex2jax.js\", \"mml2jax.js\"],\n" +
                "        jax: [\"input/TeX\",\"input/MathML\",\"output/HTML-CSS\",\"output/NativeMML\"],\n" +
                "        messageStyle: \"none\",\n" +
                "        skipStartupTypeset: true\n" +
                "      });\n" +
                "    </script>\n" +
                "    <script type=\"text/javascript\" src=\"https://resource.example/mathjax/MathJax.js\"></script>\n" +
                "    <script type=\"text/javascript\"\n" +
                "            src=\"https://exer.example/dev/dist/xtutils-min.js?v=202004011846\"></script>\n" +
                "    <script type=\"text/javascript\">\n" +
                "  \tvar ezexersWebServer = null, ezexersApiServer = null;\n" +
                "    ezexersWebServer = 'https://exer.example/pro';\n" +
                "    ezexersApiServer = 'https://exer.example/pro';\n" +
                "    xtutils.injectTxStyle(ezexersWebServer);\n" +
                "\n" +
                "    </script>\n" +
                "    <style>\n" +
                "    .katex .mfrac .frac-line{\n" +
                "      border-bottom-width: 0.06em !important;\n" +
                "    }\n" +
                "    #_div img {\n" +
                "      margin: 0 !important;\n" +
                "      padding: 0 !important;\n" +
                "      position: relative !important;\n" +
                "      z-index: 1 !important;\n" +
                "    }\n" +
                "    /*试题中用到的黑色实线表格*/\n" +
                "    table.edittable, table.edittable2,\n" +
                "    table.edittable3,table.edittable4 {border - collapse: collapse; margin: 2px;}\n" +
                "    table.edittable th, table.edittable td, table.edittable2 th, table.edittable2 td, table.edittable3 th,\n" +
                "    table.edittable3 td,table.edittable4 th, table.edittable4\n" +
                "    td {line - height: 30px; padding: 5px; white-space: normal; word-break: break-all; border: 1px solid #000; vertical-align: middle;}\n" +
                "    table.edittable {text - align: center;} /*居中对齐*/\n" +
                "    table.edittable2 {text - align: left;} /*左对齐*/\n" +
                "    table.edittable3 {text - align: left;} /*第一行居中,其余左对齐*/\n" +
                "    table.edittable3 tr:first-child td {text - align: center;}\n" +
                "    table.edittable4 {border:1px solid #000;} /*只有外边框，无内边框*/\n" +
                "    table.edittable4 td{border:none;}\n" +
                "    table.composition {border - collapse: collapse; text-align: left; margin: 2px; width: 98%;}\n" +
                "    table.composition th, table.composition\n" +
                "    td {line - height: 30px; white-space: normal; word-break: break-all; border-width: 0px; vertical-align: middle;}\n" +
                "    table.composition2 {border - collapse: collapse; width: auto;}\n" +
                "    table.composition2 th, table.composition2\n" +
                "    td {text - align: left; line-height: 30px; white-space: normal; word-break: break-all; border: none; border-width: 0px; vertical-align: middle;}\n" +
                "\n" +
                "    .MathJye {border: 0 none; direction: ltr; line-height: normal; display: inline-block; float: none; font-family: 'Times New Roman','宋体'; font-size: 15px; font-style: normal; font-weight: normal; letter-spacing: 1px; line-height: normal; margin: 0; padding: 0; text-align: left; text-indent: 0; text-transform: none; white-space: nowrap; word-spacing: normal; word-wrap: normal; -webkit-text-size-adjust: none;}\n" +
                "    .MathJye div, .MathJye\n" +
                "    span {border: 0 none; margin: 0; padding: 0; line-height: normal; text-align: left; height: auto; _height: auto; white-space: normal;}\n" +
                "    .MathJye\n" +
                "    table {border - collapse: collapse; margin: 0; padding: 0; text-align: center; vertical-align: middle; line-height: normal; font-size: inherit; *font-size: 100%; _font-size: 100%; font-style: normal; font-weight: normal; border: 0; float: none; display: inline-block; *display: inline; zoom: 0;}\n" +
                "    .MathJye table\n" +
                "    td {padding: 0; font-size: inherit; line-height: normal; white-space: nowrap; border: 0 none; width: auto; _height: auto;}\n" +
                "    .flipv{-ms - transform: scaleX(-1);-moz-transform: scaleX(-1);-webkit-transform: scaleX(-1);-o-transform: scaleX(-1);transform: scaleX(-1);filter: FlipH;}\n" +
                "    .fliph{-ms - transform: scaleY(-1);-moz-transform: scaleY(-1);-webkit-transform: scaleY(-1);-o-transform: scaleY(-1);transform: scaleY(-1);filter: FlipV;}\n" +
                "\n" +
                "    /*加粗*/\n" +
                "    .mathjye-bold {font - weight:800}\n" +
                "    /*删除线*/\n" +
                "    .mathjye-del {text - decoration:line-through}\n" +
                "    /*下划线*/\n" +
                "    .mathjye-underline {border - bottom:1px solid #000;padding-bottom:2px;}\n" +
                "    @-moz-document url-prefix() {.mathjye-underline{padding-bottom:0px;}}\n" +
                "    /*点线*/\n" +
                "    .mathjye-underpline {border - bottom:2px dotted #000; padding-bottom:3px;}\n" +
                "    @-moz-document url-prefix() {.mathjye-underpline {padding-bottom:1px;}}\n" +
                "    /*加点*/\n" +
                "    .mathjye-underpoint {background: url(http://img.jyeoo.net/images/formula/point.png) no-repeat center bottom; padding-bottom:4px;}\n" +
                "    .mathjye-underpoint2 {border-bottom:2px dotted #000; padding-bottom:3px;}\n" +
                "    @-moz-document url-prefix() {.mathjye-underpoint{padding-bottom:1px;}}\n" +
                "    /*波浪线*/\n" +
                "    .mathjye-underwave {background: url(http://img.jyeoo.net/images/formula/wave.png) bottom repeat-x; padding-bottom:4px;}\n" +
                "    @-moz-document url-prefix() {.mathjye-underwave {padding-bottom:1px;}}\n" +
                "    /*左对齐*/\n" +
                "    .mathjye-alignleft {display:block;text-align:left;}\n" +
                "    /*居中对齐*/\n" +
                "    .mathjye-aligncenter {display:block;text-align:center;}\n" +
                "    /*右对齐*/\n" +
                "    .mathjye-alignright {display:block;text-align:right;}\n" +
                "    .quizPutTag {display: inline-block; border-bottom: solid 1px #333; width: 36px;}\n" +
                "    </style>\n" +
                "</head>\n" +
                "\n" +
                "\n" +
                "<body style=\"margin:0;padding:0;color:rgba(0,0,0,0.8);\">\n" +
                "\n" +
                "    <div id=\"_div\"  >\n" +
                "        ${getTitleHtmlDiv(content)}\n" +
                "    </div>\n" +
                "    \n" +
                "    \n" +
                "    <script>\n" +
                "        var dom = document.getElementById('_div');\n" +
                "        if (dom) {\n" +
                "            xtutils.txRender(dom,true);\n" +
                "        }\n" +
                "    </script>\n" +
                "\n" +
                "\n" +
                "</body>\n" +
                "</html>\n"

        // Hides both scrollbars. The page body also has zero margin and padding, so the content
        // fills the view edge to edge.
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        // Each call to setData installs a new client in place of any earlier one, so the most
        // recent client handles the next load.
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) { //注入js代码
                super.onPageFinished(view, url)
                // Wraps the js field in a second anonymous function and evaluates it in the loaded
                // page. The result callback is null, so whatever the script returns is ignored.
                // onPageFinished runs again for every load, so each setData call starts a new
                // two-tick interval on the new page.
                view?.evaluateJavascript("(function() {\n$js;\n})();", null)
            }
        }
        // JavaScript must be enabled before loadDataWithBaseURL, or neither the page's own scripts
        // nor the injected one will run on this load.
        //支持javascript
        settings.setJavaScriptEnabled(true)
        // 启用 DOM storage
        settings.setDomStorageEnabled(true)

        // With a null base URL, relative links or image paths in content have no site to resolve
        // against, while the page's own scripts and styles use absolute URLs. The history URL is
        // also null. The page is declared as text/html in UTF-8, which matches the charset meta
        // tag.
        loadDataWithBaseURL(null, data, "text/html", "utf-8", null)

    }

    /**
     * Wraps content in a div with a 20px font size. For example, "<p>1+1=?</p>" becomes a div
     * whose body is a space followed by that paragraph, with a newline and padding around it.
     * Empty content yields an empty styled div.
     */
    private fun getTitleHtmlDiv(content: String): String {
        return "\n                 <div style=\"font-size:20px\"> $content</div>\n        "
    }

}
