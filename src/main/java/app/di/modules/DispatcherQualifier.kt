package app.di.modules

// Qualifier for the Default dispatcher
class DispatcherQualifier
