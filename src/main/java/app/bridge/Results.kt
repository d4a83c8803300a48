package app.bridge

/** kotlin.Result, which Java cannot build: the boxed success or failure that Kotlin callbacks take. */
object Results {
    @JvmStatic fun success(value: Any?): Any = Result.success(value)

    @JvmStatic fun failure(error: Throwable): Any = Result.failure<Any?>(error)

    @JvmStatic fun exceptionOrNull(result: Any): Throwable? = (result as Result<*>).exceptionOrNull()
}
