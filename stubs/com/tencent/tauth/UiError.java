// Stand-in for the QQ connect SDK's UiError: the error that a QQ request's listener is given.
// No QQ request is made here (no QQ app, no network), so none is ever built.
package com.tencent.tauth;

public class UiError {
}
