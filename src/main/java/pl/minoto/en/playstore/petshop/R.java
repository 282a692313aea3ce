package pl.minoto.en.playstore.petshop;

public final class R
{
}
